package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/**
 * Two nodes, daemons in JVMs of their own on the loopback addresses A and B (publicIp, one port):
 * A is an Exadata dom0 whose xm (stand-in) lists B as its guest. Both homes start without
 * certificates, with the public.jks they share; the first SecureTFA to find the other node answering
 * (A's, 30 s ahead of B's) has them generated after its fixed waits (3 and 2 minutes), stops the
 * other's, sends it the key stores, restarts it and then its own node.
 */
class SecureTFATest {
    static final String A = "127.0.0.2", B = "127.0.0.3";
    static Path base;
    static String cp = System.getProperty("java.class.path"), port;
    static List<Process> daemons = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        base = Files.createTempDirectory("securetfa");
        try (ServerSocket s = new ServerSocket(0, 5, InetAddress.getByName(A));
             ServerSocket t = new ServerSocket(s.getLocalPort(), 5, InetAddress.getByName(B))) {
            port = Integer.toString(s.getLocalPort());
        }
        assertEquals(0, run("bash", "bin/tfa_home.sh", home(A), "-host", A, "-nocerts").exitValue());
        assertEquals(0, run("bash", "bin/tfa_home.sh", home(B), "-host", B, "-keys", home(A)).exitValue());
        for (String n : new String[] { A, B }) {
            Files.writeString(data(n, "internal/config.properties"), "publicIp=true\nport=" + port + "\n");
        }
        // both nodes know both; B starts 30 s after A, so A's SecureTFA goes ahead first and
        // stops B's (stopSecureTFAThread) before B's own wait ends
        for (String n : new String[] { A, B }) {
            DbManager.close();
            Properties.getInstance(home(n));
            TFAHostManager.addHostOnly(A, "", "", home(n));
            TFAHostManager.addHostOnly(B, "", "", home(n));
        }
        DbManager.close();
        Files.writeString(data(B, "tfa_setup.txt"), Files.readString(data(A, "tfa_setup.txt")));
        ProcessBuilder a = daemon(A);
        a.environment().put("PATH", new File("../stubs/host-bin").getAbsolutePath() + ":" + System.getenv("PATH"));
        a.environment().put("XM_GUESTS", B);
        daemons.add(a.start());
        waitFor(() -> client(A, A + ":checkTFAMain").equals("CheckOK"), 60);
        Thread.sleep(30000);
        daemons.add(daemon(B).start());
        waitFor(() -> client(A, A + ":checkTFAMain").equals("CheckOK") && client(B, B + ":checkTFAMain").equals("CheckOK"), 60);
    }

    @AfterAll
    static void stop() throws Exception {
        // the daemons, first or restarted, and the restart scripts: all name a home below base
        for (int i = 0; i < 30 && ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                .map(c -> c.contains(base.toString())).orElse(false)).peek(ProcessHandle::destroy).count() > 0; i++) {
            Thread.sleep(1000);
        }
        run("rm", "-rf", base.toString());
    }

    static String home(String node) {
        return base.resolve(node).toString();
    }

    static Path data(String node, String file) {
        return base.resolve(node).resolve("data").resolve(file);
    }

    static ProcessBuilder daemon(String node) {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dtfa.hostname=" + node, "-cp", cp,
                "oracle.rat.tfa.TFAMain", home(node)).redirectErrorStream(true)
                .redirectOutput(base.resolve(node + ".out").toFile());
    }

    static Process run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().transferTo(System.out);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p;
    }

    /** CommandLine's output, run on the given node with its home. */
    static String client(String node, String request) {
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dtfa.hostname=" + node,
                    "-cp", cp, "oracle.rat.tfa.CommandLine", "-tfaHome", home(node), "-port", port, request)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor(60, TimeUnit.SECONDS);
            return out;
        } catch (Exception e) {
            return e.toString();
        }
    }

    static String pid(String node) {
        try {
            return Files.readString(data(node, "internal/.pidfile")).trim();
        } catch (Exception e) {
            return "";
        }
    }

    static void waitFor(BooleanSupplier done, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(2000)) {
            assertTrue(System.currentTimeMillis() < end, SecureTFATest::logs);
        }
    }

    /** On a time-out: what both nodes logged of SecureTFA and their starts and stops, on one line. */
    static String logs() {
        StringBuilder s = new StringBuilder("timed out;");
        for (String n : new String[] { A, B }) {
            try (Stream<String> lines = Files.lines(base.resolve(n).resolve("diag/tfa/tfamain.log"))) {
                lines.filter(l -> (l.contains("SecureTFA") || l.contains("TFAMain st") || l.contains("Restart"))
                        && !l.contains("remoterequest")).forEach(l -> s.append(" | ").append(l.substring(11)));
            } catch (Exception e) {
                s.append(" | ").append(e);
            }
        }
        return s.toString();
    }

    @Test
    void dom0RegistersWithItsGuest() throws Exception {
        waitFor(() -> Files.exists(data(B, "internal/exadom0.txt")), 150);
        assertEquals(A, Files.readString(data(B, "internal/exadom0.txt")).trim());
    }

    @Test
    void clientsConnectAfterNewCertificatesAndRestarts() throws Exception {
        String a = Long.toString(daemons.get(0).pid()), b = Long.toString(daemons.get(1).pid());
        // either node may go first (one that does not answer yet makes the other poll again 3
        // minutes later); the one that goes first restarts the other, then itself
        waitFor(() -> !pid(A).isEmpty() && !pid(A).equals(a) && !pid(B).isEmpty() && !pid(B).equals(b)
                && client(A, A + ":checkTFAMain").equals("CheckOK") && client(B, B + ":checkTFAMain").equals("CheckOK"), 720);
        assertArrayEquals(Files.readAllBytes(data(A, "server.jks")), Files.readAllBytes(data(B, "server.jks")));
        // A's daemon reaches B with the new key stores too
        assertEquals("CheckOK!" + A + "!" + pid(A) + "\nCheckOK!" + B + "!" + pid(B) + "\nDONE",
                client(A, A + ":checkTFAStatus:"));
    }
}
