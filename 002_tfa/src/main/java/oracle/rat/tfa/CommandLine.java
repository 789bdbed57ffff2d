/*
 * Runs one client request against a local daemon: it finds the install directories, sets up
 * logging, decides whether the caller is the daemon owner, sends one command line over a socket
 * and echoes reply lines until a terminal status line arrives. The owner connects over SSL using
 * keystore settings from ssl.properties or a fallback keystore under the home directory. Other
 * users connect over a plain loopback socket and first pass a session handshake that checks a
 * short-lived lock file and streams their encrypted public key. The public static fields are
 * shared state: setTFADirectories fills the paths and processTFARequest fills the host, user and
 * owner flags, so one of them must run before the socket methods read those fields.
 * processCommandFromReceiver runs the same plain-socket exchange for a named requesting user and
 * either streams the reply to a writer or collects it.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class CommandLine {
    /**
     * Set when traceLevel is above 1 or TFA_DEBUG is non-empty; the client logger is raised to
     * DEBUG at the same time.
     */
    public static boolean debug = false;
    public static String tfaHome = null;
    public static String ahfHome = null;
    public static String tfaBase = null;
    /**
     * Derived as tfaBase/internal; holds ssl.properties and config.properties.
     */
    public static String internalDir = null;
    public static String logDir = null;
    public static String logFile = null;
    public static String hostname = null;
    public static String userName = null;
    /**
     * Filled by setTFADirectories, which getConfigValue and getTFASetupValue call lazily when
     * these paths are still null.
     */
    public static String tfaSetupFile = null;
    public static String configProperties = null;
    public static String escapedUserName = null;
    /**
     * Append-mode writer on the monthly client log; the socket methods print stack traces here. It
     * is null until processTFARequest opens it, and that method closes it at the end.
     */
    public static PrintWriter printWriter = null;
    public static String daemonOwner = null;
    /**
     * True only when DAEMON_OWNER in the setup file equals the current user name; it selects the
     * SSL path in processCommand.
     */
    public static boolean isAdminUser = false;

    /**
     * Used in log messages and, when publicIp is true, as the SSL connection target.
     */
    private static String getHostName() {
        return new Host().getHostname();
    }

    /**
     * The PrintWriter autoflushes, so the line is sent at once. An IOException is only logged, and
     * the caller still goes on to read the reply.
     */
    private static void sendMessage(SSLSocket socket, String message) {
        try {
            new PrintWriter(socket.getOutputStream(), true).println(message);
        } catch (IOException e) {
            TFACLogger.clientlogger
                    .error("IOException in writing message to socket : " + e.getMessage());
            e.printStackTrace(printWriter);
        }
    }

    /**
     * The handshake runs on the same socket before the command is written, so the daemon sees the
     * handshake lines first and the command last. Write errors are logged and swallowed.
     */
    private static void sendNonRootMessage(Socket socket, String message, String userName) {
        validateSession(socket, userName);
        try {
            new PrintWriter(socket.getOutputStream(), true).println(message);
        } catch (Exception e) {
            TFACLogger.clientlogger.error("CommandLine : Exception in writing message to socket ");
            e.printStackTrace(printWriter);
        }

    }
    
    /**
     * True only for one or more ASCII digits: "" and "-1" both give false.
     */
    private static boolean isNumber(String s)
    {    return s.matches("^[0-9]+$"); }

    /**
     * Sends a reqUser marker and reads one reply line that should carry "sessionid=<id>". It then
     * checks that <tfaBase>/.<escaped user>/<id>_session.lk lies inside that directory and is at
     * most 10 seconds old, and deletes it. Only after that does it resend the marker, stream each
     * line of the user's public key encrypted, and end with a finish marker. Any failure in the
     * lock-file check returns before the key is sent.
     */
    private static void validateSession(Socket socket, String userName) {
        PrintWriter writerForSession = null;
        BufferedReader sessionReader = null;
        FileInputStream fileStream = null;

        try {
            writerForSession = new PrintWriter(socket.getOutputStream(), true);
            sessionReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        } catch (Exception e) {
            TFACLogger.clientlogger.error("Failed in session validation");
            e.printStackTrace(printWriter);
        }

        writerForSession.println("~~~~~~reqUser=" + userName + "~~~~~~");

        String sessionId = null;

        try {
            String line;
            if (((line = sessionReader.readLine()) != null) && (line.contains("sessionid="))) {
                // Element 1 is the text between the first and second '=', so "sessionid=abc" gives
                // "abc". A bare "sessionid=" yields no element 1; the exception is caught and
                // sessionId stays null.
                sessionId = line.split("=")[1];
            }

        } catch (Exception e) {
            e.printStackTrace(printWriter);
        }

        // This local variable shadows the static field and is built from the userName argument, so
        // the paths follow the requesting user rather than the process user.
        String escapedUserName = Properties.getEscapedUserName(userName);
        String sessionDir = tfaBase + File.separator + "." + escapedUserName;
        String sessionFile = sessionDir + File.separator
                + sessionId + "_session.lk";

        try {
            if (sessionId != null) {

                File lockFile = new File(sessionFile);

                // The canonical prefix check, with its trailing separator, rejects ids that
                // resolve outside sessionDir. For example, id "../x" resolves to
                // tfaBase/x_session.lk and fails the check.
                if (!lockFile.getCanonicalPath()
                        .startsWith(new File(sessionDir).getCanonicalPath() + File.separator)) {
                    TFACLogger.clientlogger.error("Invalid session : " + sessionId);
                    throw new Exception("Unable to read session details : " + sessionId);
                }

                if (lockFile.exists()) {
                    // Age is taken in whole seconds. For example, now 1000.9 s and modified 988.5
                    // s give 1000 - 988 = 12, which is over 10 and is rejected.
                    long ageSeconds = ((System.currentTimeMillis() / 1000L))
                            - (lockFile.lastModified() / 1000L);
                    //Expire the session in 10 seconds
                    if (ageSeconds > 10) {
                        TFACLogger.clientlogger
                                .error("Invalid session : Difference in seconds : " + ageSeconds);
                        throw new Exception();
                    }
                    // Deleting the lock file means each session id can be used only once.
                    lockFile.delete();
                } else {
                	TFACLogger.clientlogger.error("Unable to read session details : " + sessionId);
                    throw new Exception("Unable to read session details : "  + sessionId);
                }
            } else {
            	TFACLogger.clientlogger.error("CommandLine : Failed in reading Session Id");
                throw new Exception("Unable to read session details : " + sessionId);
            }

        } catch (Exception e) {
            TFACLogger.clientlogger.error("CommandLine : Failed in session validation.");
            e.printStackTrace(printWriter);
            // Returning here skips the key exchange, but sendNonRootMessage still writes the
            // command afterwards.
            return;
        }

        try {
            // This is the same key path that processTFARequest checks for non-owners before
            // connecting.
            String keyFileName = tfaBase + File.separator + "." + escapedUserName + File.separator
                    + escapedUserName + "_mykey.rsa.pub";

            File keyFile = new File(keyFileName);

            if (!keyFile.exists()) {
            	TFACLogger.clientlogger.error("Missing KeyFile : " + keyFileName);
                // Ends the whole process with exit status 0.
                System.exit(0);
            }

            fileStream = new FileInputStream(keyFile);

            BufferedReader br = new BufferedReader(new InputStreamReader(fileStream));

            writerForSession.println("~~~~~~reqUser=" + userName + "~~~~~~");

            String fileStr;
            while (((fileStr = br.readLine()) != null)) {
                // Each key line is encrypted on its own, with the key file name as the second
                // argument, so the daemon receives one encrypted line per key line.
                fileStr = EncryptionUtil.encrypt(fileStr, keyFileName);
                writerForSession.println(fileStr);
            }
            br.close();

            // Tells the daemon that the key lines are finished.
            writerForSession.println("------finished_keyfile------");

        } catch (Exception e) {
        	TFACLogger.clientlogger.error("Failed in session validation.");
        	e.printStackTrace(printWriter);
        }

    }

    /**
     * Returns the last line read: the terminal token, or null if the stream ended without one. It
     * returns "CONNFAIL" when no socket was opened, and "FAIL" if an IOException comes before any
     * line is read. Non-terminal reply lines go to standard output.
     */
    private static String processCommand(String command, String homeDir, String port,
            String userName) {
        String out = "FAIL";

        try {

            // -1 means no port was given; no connection is attempted and the result is CONNFAIL.
            int portNum = -1;
            SSLSocket socket = null;
            Socket nonRootSocket = null;
            
            try {

                if (port != null) {
                    // A non-numeric port throws NumberFormatException, which the inner catch
                    // handles, so portNum stays -1 and the result is CONNFAIL.
                    portNum = Integer.parseInt(port);
                }

                if (portNum != -1) {

                	if(isAdminUser) {
                    
                    	//Picked from property file 
                    	String clientJks = null;
                    	String trustStorePass = null;
                    	String keyStorePass = null;
                    	
                    	String propertyFile = internalDir + File.separator + "ssl.properties";
                    	
                    	// Both flags default to 0; if either is nonzero, the keystore settings
                    	// read from ssl.properties are kept.
                    	int sslKeyPresent = 0,userCertExpired =0;
                    
                        if (new File(propertyFile).exists()) {
                        	
                            try {
                                java.util.Properties tfaSslProp = new java.util.Properties();
                                FileInputStream propStream = new FileInputStream(propertyFile);
                                tfaSslProp.load(propStream);
                                propStream.close();

                                // A clientCert property overrides the default client.jks under
                                // tfaBase.
                                String clientCert = Properties.getTFAProperty(tfaSslProp,"clientCert");
                                
                                //For tfactl usage we will use the ssl config from the property file.
                                if(clientCert != null) {
                                	clientJks = clientCert;
                                }
                                else {
                                	clientJks = tfaBase + File.separator + "client.jks";
                                }
                                
                                // If a decrypt call throws, the catch below skips the reads of
                                // sslKey and userCert, so both flags stay 0 and the fallback
                                // keystore is used.
                                keyStorePass = EncryptionUtil.decrypt(Properties.getTFAProperty(tfaSslProp,"clientKeyStorePass"));
                                trustStorePass = EncryptionUtil.decrypt(Properties.getTFAProperty(tfaSslProp,"clientTrustStorePass"));
                                
                                String sslKeyValue = Properties.getTFAProperty(tfaSslProp,"sslKey");
                            	if(sslKeyValue != null) {
                            		sslKeyPresent = Integer.parseInt(sslKeyValue);
                            	}
                            	
                            	String expiredValue = Properties.getTFAProperty(tfaSslProp,"userCert");
                            	if(expiredValue != null) {
                            		userCertExpired = Integer.parseInt(expiredValue);
                            	}
            	                                
                            } catch (FileNotFoundException e) {
                                e.printStackTrace(printWriter);
                            } catch (IOException e) {
                                e.printStackTrace(printWriter);
                            } catch (Exception e) {
                            	e.printStackTrace(printWriter);
                            }
                        }
                        
                        // With neither flag set, including when ssl.properties is absent,
                        // public.jks under homeDir and built-in encrypted passwords replace any
                        // values read above.
                        if(sslKeyPresent == 0 && userCertExpired == 0) {
                        	clientJks = homeDir + File.separator + "public.jks";
                        	trustStorePass = "26701EA34386BFA252B3F9AB1C7D92E12814DF51F3358882C2E1A1A2F3D612C9E43B6C0151BA8B5B01ACF88705E3A71753065CE45854A7013B1F06F12D469EE855BE31FEAACCBCF505EA520289322C40";
                        	keyStorePass = "26701EA34386BFA252B3F9AB1C7D92E12814DF51F3358882C2E1A1A2F3D612C9E43B6C0151BA8B5B01ACF88705E3A71753065CE45854A7013B1F06F12D469EE855BE31FEAACCBCF505EA520289322C40";
                        	try {
                        		trustStorePass = EncryptionUtil.decrypt(trustStorePass);
                        		keyStorePass = EncryptionUtil.decrypt(keyStorePass);
                        	} 
                        	catch(Exception e) {
                        		e.printStackTrace(printWriter);
                        	}
                        }
                        
                        Properties.setAtpccAdminIP();
                        String publicIpValue = getConfigValue("publicIp");
                        TFACLogger.clientlogger.debug("publicIp Value: " +  publicIpValue);
                        boolean isPublicIp = false;
                        // Only a case-insensitive "true" selects the host name; a missing or other
                        // value keeps the loopback address.
                        if(publicIpValue != null) {
                        	isPublicIp = Boolean.parseBoolean(publicIpValue);
                        }
                        
                        String host = hostname;
                        TFACLogger.clientlogger.debug("Host : " + host);
                        if(!isPublicIp)
                        	host = "127.0.0.1"; //Internal Calls.
                        
                        socket = SocketManager.getSecureSocketConnection(host, portNum, clientJks, keyStorePass, trustStorePass, tfaBase);
                	}
                	else {
                		TFACLogger.clientlogger.debug("Port : " + portNum);
                		// Non-owners use a plain loopback socket; validateSession inside
                		// sendNonRootMessage performs their authentication.
                		nonRootSocket = SocketManager.getSocketConnection("127.0.0.1", portNum);
		        	}
                }

            } catch (Exception e) {

            	TFACLogger.clientlogger
                        .error("Exception in connecting to socket in " + hostname);
            	e.printStackTrace(printWriter);
            }
            
            // This branch must match the one used for connecting, because only one of the two
            // socket variables is set.
            if(isAdminUser) {
	            if (socket == null) {
	                out = "CONNFAIL";
	                TFACLogger.clientlogger
	                        .error("Cannot establish connection to TFA on port " + portNum);
	                System.out.println("Cannot establish connection to TFA on port " + portNum);
	            } else {
	
	                sendMessage(socket, command);
	                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	
	                while (true) {
	                    out = reader.readLine();
	                    if (out == null)
	                        break;
	                    // Exact DONE, FAIL or CheckOK, or a SUCCESS or FAILED prefix, ends the
	                    // loop. That line is returned instead of printed.
	                    if (out.contentEquals("DONE" ) || out.startsWith("SUCCESS" ) || out.contentEquals("FAIL" ) || out.contentEquals("CheckOK" ) || out.startsWith("FAILED")){
	                        break;
	                    }
	                    System.out.println(out);
	                }
	                reader.close();
	                socket.close();
	            }
            }
            else {	
            
            	if (nonRootSocket == null) {
	                out = "CONNFAIL";
	                TFACLogger.clientlogger.error("Cannot establish connection to TFA on port " + portNum);
	                System.out.println("Cannot establish connection to TFA on port " + portNum);
	            } else {
	                // The handshake and the command go over this same connection before the reply
	                // is read.
	                sendNonRootMessage(nonRootSocket, command, userName);
		                BufferedReader reader = new BufferedReader(new InputStreamReader(nonRootSocket.getInputStream()));
		                try {
		                
		                while (true) {
		                    out = reader.readLine();
		
		                    if (out == null){
		                        break;
		                    }
		                    // The plain path also stops on a LOGINFAILED prefix, which the SSL
		                    // loop does not check.
		                    if (out.contentEquals("DONE" ) || out.startsWith("SUCCESS" ) || out.contentEquals("FAIL" ) || out.contentEquals("CheckOK" ) || out.startsWith("FAILED" ) || out.startsWith("LOGINFAILED" )){
		                        break;
		                    }                
		                    System.out.println(out);
		                }
		                } catch(Exception e) {
		                	e.printStackTrace(printWriter);
		                }
		                reader.close();
		                nonRootSocket.close();
	            }
            }

        } catch (IOException e) {
        	TFACLogger.clientlogger.error("CommandLine : IOException in reading from socket input stream");
        	e.printStackTrace(printWriter);
        } 

        return out;
    }

    /**
     * Re-reads config.properties on every call. It returns null when the file is unreadable, the
     * key is missing or loading fails.
     */
    public static String getConfigValue(String key) {
        String value = null;

        if (configProperties == null) {
            setTFADirectories(tfaHome);
        }

        if (!new File(configProperties).canRead()) {
            return value;
        }

        try {
            java.util.Properties tfaProp = new java.util.Properties();
            FileInputStream tfaPropStream = new FileInputStream(configProperties);
            tfaProp.load(tfaPropStream);
            tfaPropStream.close();
            value = tfaProp.getProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;

    }

    /**
     * Returns the trimmed text after the first line that starts with "key=". For example, ENV_TYPE
     * with the line "ENV_TYPE= x " gives "x". Including '=' in the prefix keeps "ENV_TYPE2=..."
     * from matching. try-with-resources closes the reader.
     */
    public static String getTFASetupValue(String key) {
        String value = null;

        if (tfaSetupFile == null) {
            setTFADirectories(tfaHome);
        }

        if (!new File(tfaSetupFile).canRead()) {
            return value;
        }

        try (BufferedReader reader =
                new BufferedReader(new FileReader(tfaSetupFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key + "=")) {
                    value = line.substring(key.length() + 1).trim();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;

    }

    /**
     * Reads the install properties of the given home and fills ahfHome, tfaBase and logDir, plus
     * the paths derived from DATA_DIR. If that file does not exist, the fields are left unchanged.
     */
    public static void setTFADirectories(String iTFA_HOME) {
        String installProp = Properties.getInstallProperties(iTFA_HOME);

        if (new File(installProp).exists()) {
            try {
                HashMap<String, String> installMap = Utilities.readPropertyFile(installProp);
                ahfHome = installMap.get("AHF_HOME");
                tfaBase = installMap.get("DATA_DIR");
                logDir = installMap.get("DIAG_DIR");
                internalDir = tfaBase + File.separator + "internal";
                tfaSetupFile = tfaBase + File.separator + "tfa_setup.txt";
                configProperties = internalDir + File.separator + "config.properties";
                // Copies the diagnostic directory into the shared Properties class before
                // processTFARequest rewrites logDir to the per-user path.
                Properties.logDir = logDir;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the result only when it is non-null; null means the reply ended without a terminal
     * line.
     */
    public static void main(String args[]) {
        String result = processTFARequest(args);

        if (result != null) {
            System.out.println(result);
        }
    }

    /**
     * The order is: parse arguments, set directories, initialise logging, set the debug level,
     * resolve user identity, open the log file, check the key, then send. Later steps read the
     * static fields that earlier steps set.
     */
    public static String processTFARequest(String args[]) {
        String out = "";
        String command = "";
        String port = null;
        Thread.currentThread().setName("CommandLine");

        if (args.length == 0) {
            // With no arguments the default command is checkTFAMain.
            command = "checkTFAMain";
        } else {
            for (int i = 0; i < args.length; i++) {
                // -tfaHome and -port each consume the next argument; the rest are joined with
                // spaces. For example, ["-port","5000","print","status"] gives port "5000" and,
                // after the trim, the command "print status".
                if (args[i].equals("-tfaHome")) {
                    tfaHome = args[i + 1].trim();
                    i++;
                } else if (args[i].equals("-port")) {
                    port = args[i + 1].trim();
                    i++;
                } else {
                    command += args[i] + " ";
                }
            }
        }

        command = command.trim();
        // Runs before the configuration reads below so that configProperties and tfaSetupFile are
        // set.
        setTFADirectories(tfaHome);

        TFACLogger.init();

        String debugVar = System.getenv("TFA_DEBUG");

        String traceLevel = getConfigValue("traceLevel");

        int traceVal = 0;

        if (traceLevel != null) {
            traceVal = Integer.parseInt(traceLevel);
        }

        // traceLevel 2 turns debug on; traceLevel 1 does so only when TFA_DEBUG is non-empty.
        if (traceVal > 1 || ((debugVar != null) && (debugVar.length() > 0))) {
            debug = true;
            TFACLogger.updateLogLevel("TFACClientLogger", "DEBUG");
        }

        Properties.platform = System.getProperty("os.name").toLowerCase();
        hostname = getHostName();
        Properties.envType = getTFASetupValue("ENV_TYPE");
        daemonOwner = getTFASetupValue("DAEMON_OWNER");
        userName = Properties.getUserName();
        escapedUserName = Properties.getEscapedUserName(userName);
        // A missing DAEMON_OWNER leaves the caller a non-owner.
        if ((daemonOwner != null) && (daemonOwner.equals(userName))) {
            isAdminUser = true;
        }

        // logDir now points to a per-user subdirectory of the diagnostic directory for the rest of
        // the run.
        logDir =
                logDir + File.separator + "tfactl" + File.separator + "user_" + escapedUserName;

        // The MMM.yyyy pattern gives one log file per user per month.
        String month = new SimpleDateFormat("MMM.yyyy").format(new Date());

        logFile = logDir + File.separator + "tfa.client." + escapedUserName + "." + month + ".log";

        try {
            // Opened in append mode; on failure a message is printed and the run goes on.
            printWriter = new PrintWriter(new FileWriter(logFile, true));
        } catch (IOException e) {
        	System.out.println("Exception while setting Print Writer in CommandLine");
        	e.printStackTrace();
        }

        TFACLogger.clientlogger.debug("Command Line Arguments : " + Arrays.asList(args));

        // A non-owner must have a public key file before any connection is tried; without it the
        // process prints a message and exits with status 0.
        if (!isAdminUser) {
            String keyFileName = tfaBase + File.separator + "." + escapedUserName + File.separator
                    + escapedUserName + "_mykey.rsa.pub";
            if (!new File(keyFileName).exists()) {
                TFACLogger.clientlogger.error("Missing KeyFile : " + keyFileName);
                System.out.println("User '" + userName
                        + "' does not have keys to run TFA. Please check with TFA Admin.");
                System.exit(0);
            }

        }

        TFACLogger.clientlogger.debug("Command to process : " + command);
        // PASSWD_OPT is appended after the command has been logged, so it does not appear in that
        // debug line.
        if(null != System.getenv("PASSWD_OPT"))
        {
           command += " " + System.getenv("PASSWD_OPT");
        }
        out = processCommand(command, tfaHome, port, userName);

        TFACLogger.clientlogger.debug("Output from processCommand : " + out);

        if (printWriter != null) {
            printWriter.close();
        }

        return out;
    }

    /**
     * Uses a plain loopback socket and the handshake for requestUser. With a writer, each reply
     * line goes to it and the last line read is returned. Without a writer, lines are collected,
     * each ending in "\n", and that text is returned without the terminal token. The result is ""
     * when nothing arrives or the connection fails.
     */
    public static String processCommandFromReceiver(PrintWriter writer, String command,
            String requestUser, String port) {
        
        String out = "FAIL";
        String finalOut = "";

        try {

            int portNum = -1;
            Socket socket = null;
            
            try {

                if (port != null) {
                    portNum = Integer.parseInt(port);
                }

                // A port of -1 or a non-numeric port leaves socket null and leads to the CONNFAIL
                // branch.
                if (portNum != -1) 
                	socket = SocketManager.getSocketConnection("127.0.0.1", portNum);
                
            } catch (Exception e) {

            	TFACLogger.clientlogger.error("Exception in connecting to socket in " + hostname);
            	e.printStackTrace(printWriter);
            }
            
	        if (socket == null) {
	            out = "CONNFAIL";
	            TFACLogger.clientlogger.error("Cannot establish connection to TFA on port " + portNum);
	            System.out.println("Cannot establish connection to TFA on port " + portNum);
	        } else {
	            sendNonRootMessage(socket, command, requestUser);
	            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                try {

	                while (true) {
	                    out = reader.readLine();
	
	                    if (out == null){
	                        break;
	                    }
	                    if (out.contentEquals("DONE" ) || out.startsWith("SUCCESS" ) || out.contentEquals("FAIL" ) || out.contentEquals("CheckOK" ) || out.startsWith("FAILED" ) || out.startsWith("LOGINFAILED" )){
	                        break;
	                    }
	                    else {
		                    // A non-null writer streams each line as it arrives; otherwise the
		                    // line is added to finalOut.
		                    if(writer != null)
		                    	writer.println(out);
		                    else 
		                    	finalOut += out + "\n";
	                    }
	                }
                } catch(Exception e) {
                	e.printStackTrace(printWriter);
                }
	            reader.close();
	            socket.close();
	        }   
	        		
        } catch (IOException e) {
        	TFACLogger.clientlogger.error("CommandLine : IOException in reading from socket input stream");
        	e.printStackTrace(printWriter);
        } 

        // The CONNFAIL status is visible only to callers that passed a writer; without one, a
        // failed connection returns "".
        if(writer != null)
        	return out;
        else
        	return finalOut;
    }
}
