package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.DefaultValues;
import oracle.rat.tfa.analysis.Globals.Global;

/**
 * The settings of a TFA home, read by getInstance(tfaHome):
 * - TFA_HOME/install.properties: AHF_HOME, DATA_DIR, DIAG_DIR;
 * - DATA_DIR/tfa_setup.txt: DAEMON_OWNER, NODE_NAMES, CRS_HOME, ENV_TYPE, RUN_MODE, NODE_TYPE, BUILD_ID;
 * - DATA_DIR/internal/config.properties over DefaultValues.configPropertiesDefaults; every value
 *   also goes to Global.setProperty, as BOOLEAN, INTEGER or STRING by its form; autodiagcollect
 *   allows automatic collections, notificationAddress is the group mail address and
 *   notificationAddress.<user> a user's (chatfa: the CHA events' recipient);
 * - DATA_DIR/internal/ssl.properties: key store passwords, stored with EncryptionUtil;
 * - DATA_DIR/internal/portmapping.txt: host=port lines of the port map.
 * The key stores are DATA_DIR/server.jks (the daemon's) and DATA_DIR/client.jks (or clientCert);
 * until SecureTFA has them generated, the daemon's is TFA_HOME/public.jks.
 */
public class Properties {
    private static Properties instance = null;
    private static java.util.Properties config = new java.util.Properties();
    private static java.util.Properties setup = new java.util.Properties();

    public static String tfaHome, ahfHome, dataDir, tfaBase, internalDir, commonDataDir, logDir, tmpDir;
    public static String resourcesDir, crsHome, adeUser, perlexe, timezone, platform, envType, simEnvType;
    public static String configPropertiesFile, tfaPropertiesFile, removedHostsFile, tfaDirectoriesFile;
    public static String fileTypesXml, datePatternsXml, extensionsFile;
    public static String keyStore, trustStore, serverKeyStorePassword, serverTrustStorePassword;
    public static String trustStorePassword, clientKeyStorePassword, socketPort;
    public static boolean publicIp = false;
    public static Date serverCertExpDate, serverCertValidFrom, clientCertExpDate, clientCertValidFrom;
    /** Suites of TLS 1.3 and 1.2 that the JDK supports. */
    public static List<String> defaultCipherList = Arrays.asList("TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
    /** The config key cipherSuites (comma-separated), else the default list. */
    public static List<String> cipherList = defaultCipherList;

    public static Properties getInstance() {
        if (instance == null) {
            instance = new Properties();
        }
        return instance;
    }

    /** Reads the settings of the given TFA home. */
    public static Properties getInstance(String home) {
        load(home);
        return getInstance();
    }

    private static synchronized void load(String home) {
        tfaHome = new File(home).getAbsolutePath();
        platform = System.getProperty("os.name").toLowerCase();
        Map<String, String> install = new HashMap<String, String>();
        if (new File(getInstallProperties(tfaHome)).exists()) {
            install = Utilities.readPropertyFile(getInstallProperties(tfaHome));
        }
        ahfHome = install.getOrDefault("AHF_HOME", tfaHome);
        dataDir = install.getOrDefault("DATA_DIR", tfaHome);
        logDir = install.getOrDefault("DIAG_DIR", dataDir + File.separator + "diag");
        tfaBase = dataDir;
        commonDataDir = dataDir;
        internalDir = dataDir + File.separator + "internal";
        tmpDir = dataDir + File.separator + "tmp";
        resourcesDir = tfaHome + File.separator + "resources";
        configPropertiesFile = internalDir + File.separator + "config.properties";
        tfaPropertiesFile = dataDir + File.separator + "tfa_setup.txt";
        removedHostsFile = internalDir + File.separator + "removedhosts.txt";
        tfaDirectoriesFile = internalDir + File.separator + "tfa_directories.txt";

        setup = read(tfaPropertiesFile, new java.util.Properties());
        crsHome = setup.getProperty("CRS_HOME");
        envType = setup.getProperty("ENV_TYPE");
        perlexe = setup.getProperty("PERL");

        java.util.Properties defaults = new java.util.Properties();
        defaults.putAll(DefaultValues.configPropertiesDefaults);
        config = read(configPropertiesFile, defaults);
        for (String key : config.stringPropertyNames()) {
            String v = config.getProperty(key).trim();
            Global.setProperty(key, v, v.matches("(?i)true|false") ? "BOOLEAN" : v.matches("-?\\d{1,9}") ? "INTEGER" : "STRING");
        }
        for (String name : TFACLogger.getLoggerMap().values()) {
            TFACLogger.updateLogLevel(name, config.getProperty(name));
        }
        publicIp = Boolean.parseBoolean(config.getProperty("publicIp", "false").trim());
        socketPort = config.getProperty("port");
        if (socketPort != null) {
            Global.setSocketPort(Integer.parseInt(socketPort.trim()));
        }
        timezone = config.getProperty("timezone");
        adeUser = config.getProperty("adeUser");
        String ciphers = config.getProperty("cipherSuites", "").trim();
        cipherList = ciphers.isEmpty() ? defaultCipherList : Arrays.asList(ciphers.split("\\s*,\\s*"));
        Global.restrictedProtocols = new ArrayList<String>();
        for (String p : config.getProperty("restrictedProtocols", "").split(",")) {
            if (p.trim().length() > 0) {
                Global.restrictedProtocols.add(p.trim());
            }
        }
        Global.protocol = config.getProperty("protocol");
        Global.setMinTimeForAutoDiagCollection(Long.parseLong(config.getProperty("minTimeForAutoDiagCollection", "300").trim()));
        Global.setAllowZips(Boolean.valueOf(config.getProperty("autodiagcollect", "true").trim()));
        Global.setChaAutoCollect(Boolean.valueOf(config.getProperty("chaautocollect", "true").trim()));
        Global.setChaNotification(Boolean.valueOf(config.getProperty("chanotification", "true").trim()));
        Global.notificationAddress = config.getProperty("notificationAddress");
        Global.setTraceLevel(Integer.parseInt(config.getProperty("traceLevel", "1").trim()));
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("atpccAdminIp.")) {
                Global.atpccAdminIpMap.put(key.substring(13), config.getProperty(key).trim());
            }
            if (key.startsWith("notificationAddress.")) {
                Global.userAddresses.put(key.substring(20), config.getProperty(key).trim());
            }
        }

        java.util.Properties ssl = read(internalDir + File.separator + "ssl.properties", new java.util.Properties());
        keyStore = dataDir + File.separator + "server.jks";
        if (!new File(keyStore).exists()) {
            // no certificates generated yet: the public.jks of the TFA home, as in CommandLine
            keyStore = tfaHome + File.separator + "public.jks";
        }
        trustStore = ssl.getProperty("clientCert", dataDir + File.separator + "client.jks").trim();
        serverKeyStorePassword = password(ssl, "serverKeyStorePass");
        serverTrustStorePassword = password(ssl, "serverTrustStorePass");
        clientKeyStorePassword = password(ssl, "clientKeyStorePass");
        trustStorePassword = password(ssl, "clientTrustStorePass");

        Map<String, Integer> ports = new HashMap<String, Integer>();
        java.util.Properties map = read(internalDir + File.separator + "portmapping.txt", new java.util.Properties());
        for (String host : map.stringPropertyNames()) {
            ports.put(host, Integer.valueOf(map.getProperty(host).trim()));
        }
        Global.setPortMapping(ports);
    }

    private static java.util.Properties read(String file, java.util.Properties p) {
        java.util.Properties props = new java.util.Properties();
        props.putAll(p);
        if (new File(file).canRead()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                TFACLogger.logger.error("Cannot read " + file + " : " + e.getMessage());
            }
        }
        return props;
    }

    /** An empty password when the value is missing or cannot be read. */
    private static String password(java.util.Properties ssl, String key) {
        try {
            String p = EncryptionUtil.decrypt(getTFAProperty(ssl, key));
            return p == null ? "" : p;
        } catch (Exception e) {
            TFACLogger.logger.error("Cannot read " + key + " of ssl.properties");
            return "";
        }
    }

    /** A value of config.properties, the defaults included; null when neither has it. */
    public static String getConfigValue(String key) {
        return config.getProperty(key);
    }

    public static String getInstallProperties(String home) {
        return home + File.separator + "install.properties";
    }

    public static String getTFAProperty(java.util.Properties props, String key) {
        String v = props.getProperty(key);
        return v == null ? null : v.trim();
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /** A user name made safe for file names: characters other than letters, digits, '.', '_' and '-' become '_'. */
    public static String getEscapedUserName(String userName) {
        return userName == null ? null : userName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The configured port (config key port), else the first free usable port, else 0 (any) on the loopback or -1. */
    public static synchronized String getSocketPort() {
        if (socketPort == null) {
            int port = publicIp ? -1 : 0;
            for (int p : getInstance().getUsablePorts()) {
                try (ServerSocket s = new ServerSocket(p)) {
                    port = p;
                    break;
                } catch (IOException e) {
                    // in use
                }
            }
            socketPort = Integer.toString(port);
        }
        return socketPort;
    }

    public static synchronized void setSocketPort(String port) {
        socketPort = port;
    }

    /** The config key usablePorts: ports, comma-separated, that the daemons of a cluster may use. */
    public List<Integer> getUsablePorts() {
        List<Integer> ports = new ArrayList<Integer>();
        for (String p : config.getProperty("usablePorts", "").split(",")) {
            if (p.trim().matches("\\d+")) {
                ports.add(Integer.valueOf(p.trim()));
            }
        }
        return ports;
    }

    public void writePortToFile(int port) {
        writeFile("port.txt", Integer.toString(port));
    }

    public void writeNonRootPortToFile(int port) {
        writeFile("nonrootport.txt", Integer.toString(port));
    }

    public static void writePortMappingToFile(Map<String, Integer> portMapping) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : portMapping.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        writeFile("portmapping.txt", sb.toString().trim());
    }

    private static void writeFile(String name, String text) {
        try (PrintWriter w = new PrintWriter(new FileWriter(internalDir + File.separator + name))) {
            w.println(text);
        } catch (IOException e) {
            TFACLogger.logger.error("Cannot write " + name + " : " + e.getMessage());
        }
    }

    /** "FAIL - Certificate ..." outside the validity dates, "WARNING - Certificate ..." in its last 30 days, else "OK". */
    public static String getCertValidityStatus(String which) {
        boolean server = "server".equals(which);
        Date exp = server ? serverCertExpDate : clientCertExpDate;
        Date from = server ? serverCertValidFrom : clientCertValidFrom;
        Date now = new Date();
        if (exp == null || from == null) {
            return "OK";
        }
        if (now.after(exp)) {
            return "FAIL - Certificate of TFA " + which + " expired on " + exp;
        }
        if (now.before(from)) {
            return "FAIL - Certificate of TFA " + which + " is not valid before " + from;
        }
        long days = (exp.getTime() - now.getTime()) / (24L * 3600 * 1000);
        if (days < 30) {
            return "WARNING - Certificate of TFA " + which + " expires in " + days + " days, on " + exp;
        }
        return "OK";
    }

    /** The acceptor tells that it has loaded the key stores; nothing in this program asks. */
    public static void setKeystoresUpdated(boolean updated) {
    }

    /** In ATP environments the admin network is used when the config names admin IPs (atpccAdminIp.<host>). */
    public static void setAtpccAdminIP() {
        Global.atpccUseAdminIp = "ATP".equals(envType) && !Global.atpccAdminIpMap.isEmpty();
    }

    /**
     * Restarts the daemon: AHF_HOME/bin/tfactl restart stops this process and starts it again with
     * the same command line, so it reads its settings and key stores anew.
     */
    public static void restartTFA() throws IOException {
        TFACLogger.logger.error("Restart of TFA requested");
        Runtime.getRuntime().exec(new String[] { ahfHome + File.separator + "bin" + File.separator + "tfactl", "restart" });
    }

    public static String getTFARunMode() {
        return setup.getProperty("RUN_MODE", "typical").trim();
    }

    public String getNodeType() {
        return setup.getProperty("NODE_TYPE", "typical").trim();
    }

    public static String getTFABuildID() {
        return setup.getProperty("BUILD_ID", "").trim();
    }

    public static String getPerlPath() {
        return perlexe != null ? perlexe : "perl";
    }

    /** Exadata storage cells are configured when internal/cellnames.txt lists them. */
    public static boolean isExadataConfigured() {
        return new File(internalDir + File.separator + "cellnames.txt").exists();
    }

    private static String os() {
        return platform != null ? platform : System.getProperty("os.name").toLowerCase();
    }

    public static boolean isWindows() {
        return os().startsWith("windows");
    }

    /** Administrators cannot be told apart here, so no user counts as one. */
    public static boolean isWindowsAdminUser() {
        return false;
    }

    public static boolean isLinux() {
        return os().startsWith("linux") && !isZlinux();
    }

    public static boolean isZlinux() {
        return os().startsWith("linux") && System.getProperty("os.arch").startsWith("s390");
    }

    public static boolean isSolaris() {
        return os().startsWith("sunos") || os().startsWith("solaris");
    }

    public static boolean isAIX() {
        return os().startsWith("aix");
    }

    public static boolean isHPUX() {
        return os().startsWith("hp-ux");
    }
}
