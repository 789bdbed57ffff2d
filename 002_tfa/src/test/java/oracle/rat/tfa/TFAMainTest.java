/*
 * Starts one daemon in its own JVM from a home that bin/tfa_home.sh lays out under a temp
 * directory, with TLS 1.3 forced in config.properties. It then runs CommandLine in JVMs of its own
 * against the daemon's TLS port and its non-root port. Setup copies the class path where other
 * users can read it, creates the test users when run as root, waits for the port and pid files,
 * and takes the node name from a status reply. The run, java and Out helpers are shared with other
 * test classes. Some tests start daemons of their own from separate homes under the same base.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;

/**
 * A daemon started from a home laid out by bin/tfa_home.sh, in its own JVM, and the client
 * CommandLine in JVMs of its own: as the daemon owner over TLS and, when this runs as root, as
 * other OS users over the plain socket.
 */
class TFAMainTest {
    /**
     * USER is passed to the layout as -crsowner, and its key file is read from data/.tfatest1.
     * NOKEYS is never given to the layout, so the daemon holds no keys for it.
     */
    static final String USER = "tfatest1", NOKEYS = "tfatest2";
    static Path base, home, data;
    static String cp, host;
    static Process daemon;
    /**
     * Only accounts that this setup created with useradd are listed here, so stop() deletes only
     * those and leaves existing accounts alone.
     */
    static List<String> madeUsers = new ArrayList<>();
    /** Other OS users can be had (as root), so the non-root path is tested too. */
    static boolean users = false;

    @BeforeAll
    static void start() throws Exception {
        base = Files.createTempDirectory("tfatest");
        home = base.resolve("home");
        data = home.resolve("data");
        // Makes base readable and traversable by everyone, so clients started through runuser can
        // reach the home and the copied class path.
        base.toFile().setReadable(true, false);
        base.toFile().setExecutable(true, false);
        // the class path, copied where other users can read it
        List<String> entries = new ArrayList<>();
        // Each class-path entry becomes cpN under base, where N is its index, for example
        // target/classes becoming cp0 and lib/x.jar becoming cp1.jar. Files.walk visits the
        // directory itself first, so relativize gives the empty path and creates dest before any
        // of its children are copied.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path src = Paths.get(e), dest = base.resolve("cp" + entries.size());
            if (Files.isDirectory(src)) {
                try (Stream<Path> s = Files.walk(src)) {
                    for (Path p : (Iterable<Path>) s::iterator) {
                        Files.copy(p, dest.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else if (Files.exists(src)) {
                // A jar is copied under a name ending in .jar.
                dest = base.resolve("cp" + entries.size() + ".jar");
                Files.copy(src, dest);
            }
            // The entry is added even when its source does not exist, so N stays equal to the
            // entry's index.
            entries.add(dest.toString());
        }
        cp = String.join(File.pathSeparator, entries);
        // a+rX gives read to all and execute only to directories and files that are already
        // executable, so other users can traverse directories without making every file
        // executable.
        new ProcessBuilder("chmod", "-R", "a+rX", base.toString()).start().waitFor();
        // Only root can add accounts and use runuser. users starts true and is ANDed with each
        // account's existence, so one missing account turns it false and the tests guarded by
        // assumeTrue are skipped.
        if ("root".equals(System.getProperty("user.name"))) {
            users = true;
            for (String u : new String[] { USER, NOKEYS }) {
                // useradd -M adds the account without a home directory. The account is recorded
                // only when it was missing before and useradd succeeded.
                if (run(List.of("id", u)).exit != 0 && run(List.of("useradd", "-M", u)).exit == 0) {
                    madeUsers.add(u);
                }
                users &= run(List.of("id", u)).exit == 0;
            }
        }
        Out layout = run(List.of("bash", "bin/tfa_home.sh", home.toString(), "-crsowner", USER));
        assertEquals(0, layout.exit, layout.text);
        // TLS 1.3 only: the client must take the protocol settings from the same config.properties
        Files.writeString(internal("config.properties"),
                "protocol=TLSv1.3\nrestrictedProtocols=SSLv3,SSLv2Hello,TLSv1,TLSv1.1,TLSv1.2\n",
                java.nio.file.StandardOpenOption.APPEND);
        // The daemon's combined output goes to daemon.out, which the wait loop prints if the
        // daemon ends early.
        daemon = new ProcessBuilder(java(), "-cp", cp, "oracle.rat.tfa.TFAMain", home.toString())
                .redirectErrorStream(true).redirectOutput(base.resolve("daemon.out").toFile()).start();
        // Waits up to 300 × 100 ms = 30 s for the port files and the pid file. After the last
        // round setup goes on without failing here.
        for (int i = 0; i < 300 && !(Files.exists(internal("port.txt")) && Files.exists(internal("nonrootport.txt"))
                && Files.exists(internal(".pidfile"))); i++) {
            assertTrue(daemon.isAlive(), "daemon ended: " + Files.readString(base.resolve("daemon.out")));
            Thread.sleep(100);
        }
        // The status reply has the form "CheckOK!<node>!<pid>\nDONE", so field 1 of a split on "!"
        // is the node name used in host-prefixed requests.
        host = run(List.of(java(), "-cp", cp, "oracle.rat.tfa.CommandLine", "-tfaHome", home.toString(), "-port",
                port(), "checkTFAStatus")).text.split("!")[1];
    }

    @AfterAll
    static void stop() throws Exception {
        // daemon is null when setup failed before starting it. destroy asks for a normal end, and
        // the kill is forced only after 20 s.
        if (daemon != null) {
            daemon.destroy();
            if (!daemon.waitFor(20, TimeUnit.SECONDS)) {
                daemon.destroyForcibly();
            }
        }
        for (String u : madeUsers) {
            run(List.of("userdel", u));
        }
        run(List.of("rm", "-rf", base.toString()));
    }

    static Path internal(String name) {
        return data.resolve("internal").resolve(name);
    }

    static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    static String port() throws Exception {
        return Files.readString(internal("port.txt")).trim();
    }

    static String nonRootPort() throws Exception {
        return Files.readString(internal("nonrootport.txt")).trim();
    }

    /**
     * The exit code, and the trimmed standard output and error merged together.
     */
    record Out(int exit, String text) {
    }

    static Out run(List<String> cmd) throws Exception {
        // Runs from user.dir so that the relative path bin/tfa_home.sh resolves. readAllBytes
        // blocks until the process closes its output, so the 60 s limit counts only from that
        // point.
        Process p = new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes()).trim();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "timed out: " + cmd);
        return new Out(p.exitValue(), text);
    }

    /** CommandLine's standard output, run as the given user (null: this process's user). */
    static String client(String user, String port, String... request) throws Exception {
        // The runuser -u <user> -- prefix runs the client JVM as that account, which needs root.
        List<String> cmd = new ArrayList<>(user == null ? List.of() : List.of("runuser", "-u", user, "--"));
        cmd.addAll(List.of(java(), "-cp", cp, "oracle.rat.tfa.CommandLine", "-tfaHome", home.toString(), "-port", port));
        cmd.addAll(Arrays.asList(request));
        return run(cmd).text;
    }

    /** A JVM whose java.version is a plain major release, as "17" of a first release. */
    public static class MajorRelease {
        public static void main(String[] args) throws Exception {
            // Set before TFAMain.main, so the daemon reads "17" as its java.version.
            System.setProperty("java.version", "17");
            TFAMain.main(args);
        }
    }

    /** A daemon of another home, started by the given main class. */
    static Process daemon(Path h, String main) throws Exception {
        // Output goes to daemon.out in that home, not to the shared base.
        return new ProcessBuilder(java(), "-cp", cp, main, h.toString()).redirectErrorStream(true)
                .redirectOutput(h.resolve("daemon.out").toFile()).start();
    }

    /** The port of that home's daemon, once it listens. */
    static String port(Path h) throws Exception {
        Path f = h.resolve("data/internal/port.txt");
        // Polls through TrimZipHandlerTest.await with a limit of 30. The lambda gives "" once
        // port.txt has content and null before that.
        TrimZipHandlerTest.await(() -> f.toFile().length() > 0 ? "" : null, 30);
        return Files.readString(f).trim();
    }

    @Test
    void daemonOnAPlainMajorReleaseListens() throws Exception {
        // A home of its own, so this daemon does not touch the shared one.
        Path h = base.resolve("major");
        assertEquals(0, run(List.of("bash", "bin/tfa_home.sh", h.toString())).exit);
        // no tfactl to restart it: an acceptor that fails ends the daemon
        Files.delete(h.resolve("bin/tfactl"));
        // Started through MajorRelease, so the daemon runs with the plain version "17".
        Process p = daemon(h, MajorRelease.class.getName());
        try {
            assertEquals("CheckOK", run(List.of(java(), "-cp", cp, "oracle.rat.tfa.CommandLine", "-tfaHome", h.toString(),
                    "-port", port(h), "checkTFAMain")).text);
        } finally {
            p.destroy();
            p.waitFor(20, TimeUnit.SECONDS);
        }
    }

    /** A server certificate not valid yet: each connection is closed at once, not left open. */
    @Test
    void connectionIsClosedWhileTheServerCertificateIsNotValid() throws Exception {
        // The laid-out server.jks is replaced with a key pair whose start date is one day ahead.
        Path h = base.resolve("notyet"), jks = h.resolve("data/server.jks");
        assertEquals(0, run(List.of("bash", "bin/tfa_home.sh", h.toString())).exit);
        Files.delete(jks);
        assertEquals(0, run(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "JKS",
                "-keystore", jks.toString(), "-storepass", "notyet", "-keypass", "notyet", "-alias", "tfaserver",
                "-keyalg", "RSA", "-startdate", "+1d", "-dname", "CN=notyet")).exit);
        // ssl.properties is rewritten with the new store password, encrypted, so the daemon can
        // open the replaced store.
        String pw = EncryptionUtil.encrypt("notyet");
        Files.writeString(h.resolve("data/internal/ssl.properties"), "serverKeyStorePass=" + pw + "\nserverTrustStorePass=" + pw + "\n");
        Process p = daemon(h, TFAMain.class.getName());
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port(h)))) {
            // read returns -1 once the server closes the connection. The 10 s timeout makes a
            // connection left open fail with a timeout instead of hanging.
            s.setSoTimeout(10000);
            assertEquals(-1, s.getInputStream().read());
        } finally {
            p.destroy();
            p.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void ownerChecksTheDaemonInEachForm() throws Exception {
        // The same verb as a bare verb, prefixed by the host, and prefixed by the host with an
        // empty trailing argument.
        for (String r : new String[] { "checkTFAMain", host + ":checkTFAMain", host + ":checkTFAMain:" }) {
            assertEquals("CheckOK", client(null, port(), r), r);
        }
    }

    @Test
    void statusNamesThisNodeAndTheDaemonsPid() throws Exception {
        assertEquals("CheckOK!" + host + "!" + daemon.pid() + "\nDONE", client(null, port(), host + ":checkTFAStatus:"));
    }

    @Test
    void passwordOptionGoesWithTheRequest() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(java(), "-cp", cp, "oracle.rat.tfa.CommandLine", "-tfaHome", home.toString(),
                "-port", port(), host + ":checkTFAMain:").redirectErrorStream(true);
        // PASSWD_OPT is set in the client's environment only; the expected reply is the same
        // CheckOK.
        pb.environment().put("PASSWD_OPT", "-password");
        Process p = pb.start();
        assertEquals("CheckOK", new String(p.getInputStream().readAllBytes()).trim());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    }

    /** A key store that does not trust the daemon's certificate is refused, and is not changed to trust it. */
    @Test
    void untrustedServerIsNotAddedToTheTrustStore() throws Exception {
        // A store holding only its own key pair, with no entry for the daemon's certificate.
        Path jks = base.resolve("other.jks");
        assertEquals(0, run(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-noprompt",
                "-storetype", "JKS", "-keystore", jks.toString(), "-storepass", "changeit", "-keypass", "changeit",
                "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other")).exit);
        // The store's bytes before the attempt, compared afterwards whether or not a socket came
        // back.
        byte[] kept = Files.readAllBytes(jks);
        String protocol = Global.protocol;
        try {
            // Global.protocol is restored and the store reloaded in finally, so later tests in
            // this JVM see their earlier settings.
            Global.protocol = null; // read from the home's config.properties, as the client does
            SocketManager.reloadStore();
            Socket s = SocketManager.getSecureSocketConnectionReceiver("127.0.0.1", Integer.parseInt(port()),
                    jks.toString(), "changeit", "changeit", data.toString());
            if (s != null) {
                s.close();
            }
            assertArrayEquals(kept, Files.readAllBytes(jks));
        } finally {
            Global.protocol = protocol;
            SocketManager.reloadStore();
        }
    }

    @Test
    void unknownVerbFails() throws Exception {
        assertEquals("FAIL", client(null, port(), host + ":noSuchVerb:x"));
    }

    @Test
    void wrongPortCannotConnect() throws Exception {
        // Port 1, on which the daemon does not listen.
        String out = client(null, "1", "checkTFAMain");
        assertTrue(out.startsWith("Cannot establish connection to TFA on port 1"), out);
    }

    @Test
    void userWithKeysChecksTheDaemon() throws Exception {
        // Skipped unless run as root with both accounts present.
        assumeTrue(users);
        assertEquals("CheckOK", client(USER, nonRootPort(), "checkTFAMain"));
        assertEquals("FAIL", client(USER, nonRootPort(), "noSuchVerb"));
    }

    @Test
    void userWithoutKeysIsToldSo() throws Exception {
        assumeTrue(users);
        assertTrue(client(NOKEYS, nonRootPort(), "checkTFAMain")
                .contains("User '" + NOKEYS + "' does not have keys to run TFA. Please check with TFA Admin."));
    }

    @Test
    void keyOfAnotherPairIsRefused() throws Exception {
        assumeTrue(users);
        // USER's public key, which the daemon checks against the key the client sends.
        Path pub = data.resolve("." + USER).resolve(USER + "_mykey.rsa.pub");
        byte[] kept = Files.readAllBytes(pub);
        try {
            // A second pair is written at base/other, and its public half is copied over USER's
            // key. finally puts the original bytes back so later tests can still log in.
            oracle.rat.tfa.ssh.KeyGen.generateKeyFiles("rsa", base.resolve("other").toString(), USER);
            Files.write(pub, Files.readAllBytes(base.resolve("other.pub")));
            assertEquals("LOGINFAILED : Keys of user '" + USER + "' do not match", client(USER, nonRootPort(), "checkTFAMain"));
        } finally {
            Files.write(pub, kept);
        }
    }

    /** A request run on behalf of a user, as a receiver runs it: the session is that user's. */
    @Test
    void requestOnBehalfOfAUserIsThatUsers() throws Exception {
        assumeTrue(users);
        // The home's directories are set in this JVM before processCommandFromReceiver reads them.
        CommandLine.setTFADirectories(home.toString());
        assertEquals("CheckOK", CommandLine.processCommandFromReceiver(new PrintWriter(new StringWriter()), "checkTFAMain",
                USER, nonRootPort()));
    }

    /** The session exchange spoken directly, by a client that leaves the session lock file in place. */
    @Test
    void sessionNotTakenUpIsRefused() throws Exception {
        assumeTrue(users);
        String keyFile = data.resolve("." + USER).resolve(USER + "_mykey.rsa.pub").toString();
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(nonRootPort()));
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // The exchange spoken directly: a reqUser line, then the session id reply, then the
            // request line again, each key line encrypted with the key file, the end marker, and
            // the verb.
            out.println("~~~~~~reqUser=" + USER + "~~~~~~");
            String session = in.readLine();
            assertTrue(session.startsWith("sessionid="), session);
            // substring(10) drops "sessionid=", which is 10 characters, leaving the id that names
            // the lock file in data/.tfatest1.
            assertTrue(Files.exists(data.resolve("." + USER).resolve(session.substring(10) + "_session.lk")));
            out.println("~~~~~~reqUser=" + USER + "~~~~~~");
            for (String line : Files.readAllLines(Paths.get(keyFile))) {
                out.println(EncryptionUtil.encrypt(line, keyFile));
            }
            out.println("------finished_keyfile------");
            out.println("checkTFAMain");
            assertEquals("LOGINFAILED : Session of user '" + USER + "' not validated", in.readLine());
        }
    }
}
