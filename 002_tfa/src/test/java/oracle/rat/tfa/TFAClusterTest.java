package oracle.rat.tfa;

import static oracle.rat.tfa.TFAMainTest.java;
import static oracle.rat.tfa.TFAMainTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/**
 * Three nodes of one cluster, each a daemon in its own JVM with its own TFA home (bin/tfa_home.sh
 * -port) and node name, listening on its own loopback address at one port. TFAHostManager and the
 * client run in JVMs of their own. The tests run in order, each on the cluster the last one left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TFAClusterTest {
    static final String A = "127.0.0.1", B = "127.0.0.2", C = "127.0.0.3";
    static Path base;
    static String port, cp = System.getProperty("java.class.path");
    static Map<String, Process> daemons = new HashMap<>();

    @BeforeAll
    static void startCluster() throws Exception {
        base = Files.createTempDirectory("tfacluster");
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(A))) {
            port = Integer.toString(s.getLocalPort());
        }
        for (String n : List.of(A, B, C)) {
            List<String> cmd = new ArrayList<>(List.of("bash", "bin/tfa_home.sh", home(n), "-host", n, "-port", port));
            cmd.addAll(n.equals(A) ? List.of() : List.of("-keys", home(A)));
            assertEquals(0, run(cmd).exit());
        }
        Files.writeString(internal(A, "config.properties"), "TFACLogger=DEBUG\n", StandardOpenOption.APPEND);
        start(A, B, C);
    }

    @AfterAll
    static void stopCluster() throws Exception {
        for (Process p : daemons.values()) {
            p.destroyForcibly().waitFor();
        }
        run(List.of("rm", "-rf", base.toString()));
    }

    static String home(String node) {
        return base.resolve(node).toString();
    }

    static Path internal(String node, String file) {
        return base.resolve(node).resolve("data/internal").resolve(file);
    }

    static List<String> lines(String node, String file) throws IOException {
        return Files.readAllLines(base.resolve(node).resolve("data").resolve(file));
    }

    /** Starts the nodes' daemons and waits until each listens. */
    static void start(String... nodes) throws Exception {
        for (String n : nodes) {
            daemons.put(n, new ProcessBuilder(java(), "-Dtfa.hostname=" + n, "-cp", cp, "oracle.rat.tfa.TFAMain", home(n))
                    .redirectErrorStream(true).redirectOutput(base.resolve(n + ".out").toFile()).start());
        }
        for (String n : nodes) {
            for (int i = 0;; i++) {
                try (Socket s = new Socket(n, Integer.parseInt(port))) {
                    break;
                } catch (IOException e) {
                    assertTrue(i < 300 && daemons.get(n).isAlive(), "daemon " + n + " does not listen");
                    Thread.sleep(100);
                }
            }
        }
    }

    /** Kills the nodes' daemons, as a crash would stop them. */
    static void stop(String... nodes) throws Exception {
        for (String n : nodes) {
            daemons.get(n).destroyForcibly();
        }
        for (String n : nodes) {
            daemons.remove(n).waitFor();
        }
    }

    /** The client's output, as the owner of the node's daemon. */
    static String client(String node, String request) throws Exception {
        return run(List.of(java(), "-Dtfa.hostname=" + node, "-cp", cp, "oracle.rat.tfa.CommandLine", "-tfaHome", home(node),
                "-port", port, request)).text();
    }

    static String hostManager(String node, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(java(), "-Dtfa.hostname=" + node, "-cp", cp, "oracle.rat.tfa.TFAHostManager", home(node)));
        cmd.addAll(Arrays.asList(args));
        return run(cmd).text();
    }

    static String hosts(String... nodes) {
        return "Host Name : " + String.join("\nHost Name : ", nodes) + "\nDONE";
    }

    /** The value once it equals the expected one, else its last value after the given seconds. */
    static String await(String expected, int seconds, Callable<String> value) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String v = value.call();
        while (!v.equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            v = value.call();
        }
        return v;
    }

    static void assertMaster(String node, String master, int seconds) throws Exception {
        String expected = "Master Node : " + master + "\nDONE";
        assertEquals(expected, await(expected, seconds, () -> client(node, node + ":printmaster")), node);
    }

    @Test
    @Order(1)
    void addJoinsTheNodes() throws Exception {
        hostManager(A, "-a", B, "user", "pw", home(B));
        hostManager(A, "-a", C, "user", "pw", home(C));
        for (String n : List.of(A, B, C)) {
            assertTrue(lines(n, "tfa_setup.txt").contains("NODE_NAMES=" + A + "," + B + "," + C), n);
        }
        assertEquals(hosts(A, B, C), client(C, C + ":printhosts"));
        assertTrue(Files.readAllLines(internal(A, "portmapping.txt")).containsAll(List.of(B + "=" + port, C + "=" + port)));
    }

    @Test
    @Order(2)
    void listShowsTheHosts() throws Exception {
        String out = hostManager(A, "-l", "-", "-", "-", "-");
        assertTrue(out.contains("Host: blah@" + B) && out.contains("Host: blah@" + C), out);
    }

    @Test
    @Order(3)
    void statusListsEveryNode() throws Exception {
        assertEquals("CheckOK!" + A + "!" + daemons.get(A).pid() + "\nCheckOK!" + B + "!" + daemons.get(B).pid() + "\nCheckOK!"
                + C + "!" + daemons.get(C).pid() + "\nDONE", client(A, A + ":checkTFAStatus:"));
    }

    /** The master keeps the first initiator of a merged collection until it is reset. */
    @Test
    @Order(4)
    void mergedCollectionKeepsTheFirstInitiator() throws Exception {
        assertEquals(C + ":id1\nDONE", client(B, C + ":setMergedCollection:id1"));
        assertEquals(C + ":id1\nDONE", client(B, A + ":getMergedCollection:id2"));
        assertEquals("DONE", client(B, C + ":resetMasterNodeMCVariables:id1"));
        assertEquals("NULL\nDONE", client(B, A + ":getMergedCollection"));
    }

    /** Each node started alone is its own master; started again in the cluster it takes the cluster's. */
    @Test
    @Order(5)
    void restartedNodesAgreeOnTheMaster() throws Exception {
        stop(B, C);
        start(B, C);
        for (String n : List.of(A, B, C)) {
            assertMaster(n, A, 30);
        }
    }

    /** The nodes started in the cluster close the connection with which they found a peer to ask for the master. */
    @Test
    @Order(6)
    void findingAPeerLeavesNoConnectionOpen() throws Exception {
        assertEquals("0", await("0", 10, () -> Long.toString(openConnections())));
    }

    @Test
    @Order(7)
    void anotherNodeTakesOverWhenTheMasterStops() throws Exception {
        stop(A);
        assertMaster(B, B, 45);
        assertMaster(C, B, 30);
        assertTrue(client(B, B + ":checkTFAStatus:").contains("CheckFAIL!" + A + "!-"));
        client(B, A + ":setmaster:" + C);
        assertMaster(B, C, 0);
    }

    /** A node whose master is down chooses the first peer that answers, and closes the connection it tried it with. */
    @Test
    @Order(8)
    void choosingAPeerAsMasterLeavesNoConnectionOpen() throws Exception {
        client(C, A + ":setmaster:" + A);
        assertMaster(C, B, 45);
        assertEquals("0", await("0", 10, () -> Long.toString(openConnections())));
    }

    /** Client ends of connections to the nodes' port that are open, or that the peer closed and this end did not. */
    static long openConnections() throws IOException {
        String end = String.format(":%04X", Integer.parseInt(port));
        long n = 0;
        for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
            for (String line : Files.readAllLines(Path.of(table))) {
                String[] f = line.trim().split("\\s+");
                n += f[2].endsWith(end) && (f[3].equals("01") || f[3].equals("08")) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    @Order(9)
    void removeDropsTheNode() throws Exception {
        hostManager(B, "-r", C, "-", "-", "-");
        assertEquals(hosts(A, B), client(B, B + ":printhosts"));
        assertTrue(lines(B, "tfa_setup.txt").contains("NODE_NAMES=" + A + "," + B));
        assertEquals(List.of(C), Files.readAllLines(internal(B, "removedhosts.txt")));
        assertEquals(hosts(C), await(hosts(C), 30, () -> client(C, C + ":printhosts")));
        assertEquals(List.of(A, B), Files.readAllLines(internal(C, "removedhosts.txt")));
    }

    /** A node that was down while C was removed hears at start from C that it is no peer of C's, and drops C. */
    @Test
    @Order(10)
    void nodeDownDuringARemovalDropsThePeerAtStart() throws Exception {
        start(A);
        assertEquals(hosts(A, B), await(hosts(A, B), 30, () -> client(A, A + ":printhosts")));
        assertEquals(List.of(C), Files.readAllLines(internal(A, "removedhosts.txt")));
    }

    /** A stop asked while the poller asks a peer for the master ends it, though with frequency 0 it would wait for a stop. */
    @Test
    @Order(11)
    void masterPollerStopsWhenAskedDuringACheck() throws Exception {
        DbManager.close();
        Properties.getInstance(home(B)); // this JVM with B's repository and keys, knowing no master
        String master = Global.master_node;
        Global.master_node = null;
        try {
            TFAMasterNodePollingThread poller = new TFAMasterNodePollingThread("MasterNode");
            poller.setFreq(0);
            poller.setDaemon(true);
            synchronized (DbManager.class) { // holds the check where it opens the repository to find a peer
                poller.start();
                while (poller.getState() != Thread.State.BLOCKED
                        || !Arrays.toString(poller.getStackTrace()).contains("DbManager.getInstance")) {
                    assertTrue(poller.isAlive());
                    Thread.sleep(10);
                }
                poller.stopThread();
            }
            poller.join(10000);
            assertFalse(poller.isAlive());
        } finally {
            Global.master_node = master;
            DbManager.close();
        }
    }
}
