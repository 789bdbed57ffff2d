/*
 * Runs only as root; otherwise the assumption skips the whole class. The classpath is copied below
 * base and opened to all users so that other users' JVMs can load the classes. The two users are
 * created if absent, and only those created here are deleted afterwards. After picking a free port
 * and laying out two homes, the class registers node 2 in node 1's store and starts both daemons.
 * It then waits until each daemon accepts connections and has written nonrootport.txt. tfactl runs
 * the client as the owner on the main port, or through runuser on the non-root port, and the tests
 * compare its output verbatim. The tests share the daemons, so each one puts back the access it
 * changes.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/**
 * The access verbs through two daemons in JVMs of their own, nodes 127.0.0.1 and 127.0.0.2 on one
 * port, laid out by bin/tfa_home.sh (the second with the first's key stores, and known to the first
 * as a TFA host); the owner's client over TLS, other users' clients over the plain socket. As root.
 */
class TFAAccessManagerTest {
    static final String CRS = "tfaam1", DB = "tfaam2", N1 = "127.0.0.1", N2 = "127.0.0.2";
    static Path base;
    static String cp, port;
    static List<Process> daemons = new ArrayList<>();
    static List<String> madeUsers = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        assumeTrue("root".equals(System.getProperty("user.name")));
        base = Files.createTempDirectory("tfaam");
        List<String> entries = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Each entry is copied to cpN, keeping a .jar suffix on jars, while directories are
            // copied recursively.
            String dest = base.resolve("cp" + entries.size() + (e.endsWith(".jar") ? ".jar" : "")).toString();
            TFAMainTest.run(List.of("cp", "-r", e, dest));
            entries.add(dest);
        }
        cp = String.join(File.pathSeparator, entries);
        TFAMainTest.run(List.of("chmod", "-R", "a+rX", base.toString()));
        for (String u : new String[] { CRS, DB }) {
            // useradd runs only when id fails, and a user lands in madeUsers only when useradd
            // succeeded, so users that already existed are never deleted.
            if (TFAMainTest.run(List.of("id", u)).exit() != 0 && TFAMainTest.run(List.of("useradd", "-M", u)).exit() == 0) {
                madeUsers.add(u);
            }
        }
        // The port comes from an ephemeral socket that is closed again at once; both daemons are
        // then configured with that one port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = Integer.toString(s.getLocalPort());
        }
        home(1, "-crsowner", CRS, "-dbowner", DB);
        // Node 2 gets only the CRS owner and takes node 1's key stores, which lets the two daemons
        // talk to each other.
        home(2, "-crsowner", CRS, "-keys", base.resolve("n1").toString());
        // Node 1's store is opened in this JVM to record node 2 as a TFA host, and DbManager is
        // closed before and after so this JVM holds no handle on it when the daemons start.
        Properties.getInstance(base.resolve("n1").toString());
        DbManager.close();
        new TFAHost(N2, "", "", base.resolve("n2").toString()).store();
        DbManager.close();
        for (int n = 1; n <= 2; n++) {
            daemons.add(new ProcessBuilder(TFAMainTest.java(), "-Dtfa.hostname=127.0.0." + n, "-cp", cp, "oracle.rat.tfa.TFAMain",
                    base.resolve("n" + n).toString()).redirectErrorStream(true).redirectOutput(base.resolve("d" + n).toFile()).start());
        }
        for (int n = 1; n <= 2; n++) {
            // Each node gets up to 300 polls at 100 ms, about 30 seconds, and the wait fails at
            // once, showing that daemon's output, if its process exits.
            for (int i = 0; !up(n); i++) {
                assertTrue(i < 300 && daemons.get(n - 1).isAlive(), Files.readString(base.resolve("d" + n)));
                Thread.sleep(100);
            }
        }
    }

    static boolean up(int n) {
        try (Socket s = new Socket("127.0.0." + n, Integer.parseInt(port))) {
            // An accepted connection is not enough; nonrootport.txt must exist too, because tfactl
            // reads it for every request made as another user.
            return Files.exists(nonRootPort(n));
        } catch (IOException e) {
            return false;
        }
    }

    static void home(int n, String... opts) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("bash", "bin/tfa_home.sh", base.resolve("n" + n).toString(), "-host", "127.0.0." + n));
        cmd.addAll(List.of(opts));
        TFAMainTest.Out out = TFAMainTest.run(cmd);
        assertEquals(0, out.exit(), out.text());
        Files.writeString(base.resolve("n" + n + "/data/internal/config.properties"), "publicIp=true\nport=" + port + "\n",
                java.nio.file.StandardOpenOption.APPEND);
    }

    static Path nonRootPort(int n) {
        return base.resolve("n" + n + "/data/internal/nonrootport.txt");
    }

    @AfterAll
    static void stop() throws Exception {
        for (Process d : daemons) {
            // All daemons are sent destroy first so they stop in parallel, and then each is waited
            // on for up to 20 seconds before a forced kill.
            d.destroy();
        }
        for (Process d : daemons) {
            if (!d.waitFor(20, TimeUnit.SECONDS)) {
                d.destroyForcibly();
            }
        }
        for (String u : madeUsers) {
            TFAMainTest.run(List.of("userdel", u));
        }
        // base is still null when the root assumption skipped setup.
        if (base != null) {
            TFAMainTest.run(List.of("rm", "-rf", base.toString()));
        }
    }

    /** CommandLine's output for node n's request, as the owner (user null) or as user. */
    static String tfactl(int n, String user, String request) throws Exception {
        // With a user, the client is run through runuser -u user --; with null it runs directly as
        // the current user.
        List<String> cmd = new ArrayList<>(user == null ? List.of() : List.of("runuser", "-u", user, "--"));
        cmd.addAll(List.of(TFAMainTest.java(), "-XX:-UsePerfData", "-Dtfa.hostname=127.0.0." + n, "-cp", cp, "oracle.rat.tfa.CommandLine",
                "-tfaHome", base.resolve("n" + n).toString(), "-port", user == null ? port : Files.readString(nonRootPort(n)).trim(),
                "127.0.0." + n + ":" + request));
        return TFAMainTest.run(cmd).text();
    }

    @Test
    void blockAndUnblockDecideTheNonRootPathOnEveryNode() throws Exception {
        // The finally block unblocks CRS even when an assertion fails, so the other tests still
        // find the user allowed.
        assertEquals("SUCCESS : blockTFAUser " + CRS, tfactl(1, null, "blockTFAUser:" + CRS));
        try {
            assertEquals("LOGINFAILED : User '" + CRS + "' has no access to TFA", tfactl(1, CRS, "checkTFAMain"));
            // While blocked, node 1 also reports the user as refused on node 2.
            assertEquals("FAILED", tfactl(1, null, "checkUserAccessOnRemote:" + N2 + ":" + CRS));
        } finally {
            assertEquals("SUCCESS : unblockTFAUser " + CRS, tfactl(1, null, "unblockTFAUser:" + CRS));
        }
        assertEquals("CheckOK", tfactl(1, CRS, "checkTFAMain"));
        assertEquals("SUCCESS", tfactl(1, null, "checkUserAccessOnRemote:" + N2 + ":" + CRS));
    }

    @Test
    void onlyAPromotedUserRunsAccessVerbs() throws Exception {
        // The same refusal is expected both before promotion and after demotion.
        String refused = "FAILED : User '" + CRS + "' is not allowed to run listTFAUsers";
        assertEquals(refused, tfactl(1, CRS, "listTFAUsers"));
        assertEquals("SUCCESS : promoteTFAUserAccess " + CRS, tfactl(1, null, "promoteTFAUserAccess:" + CRS));
        try {
            // The promoted user's row ends in true, unlike the rows of unpromoted users, which end
            // in false.
            assertTrue(tfactl(1, CRS, "listTFAUsers").contains(N1 + "!" + CRS + "!USER!true!true\n"));
        } finally {
            assertEquals("SUCCESS : demoteTFAUserAccess " + CRS, tfactl(1, null, "demoteTFAUserAccess:" + CRS));
        }
        assertEquals(refused, tfactl(1, CRS, "listTFAUsers"));
    }

    /** DB owns the database home of the stand-in oratab and inventory, so the daemon keyed it at start. */
    @Test
    void removedUserLosesItsKeysAndAddedUserIsServed() throws Exception {
        // The daemon made this key file for DB at start-up.
        Path data = base.resolve("n1/data"), key = data.resolve("internal/.root/" + DB + "_mykey.rsa");
        assertTrue(Files.exists(key));
        assertEquals("SUCCESS : removeTFAUser " + DB, tfactl(1, null, "removeTFAUser:" + DB));
        assertFalse(tfactl(1, null, "listTFAUsers").contains(DB));
        // Removal deletes both the key and the dot-named entry for the user under data.
        assertFalse(Files.exists(key) || Files.exists(data.resolve("." + DB)));
        assertEquals("SUCCESS : addTFAUser " + DB, tfactl(1, null, "addTFAUser:" + DB));
        assertTrue(tfactl(1, null, "listTFAUsers").contains(N1 + "!" + DB + "!USER!true!false\n"));
        // A user added back is served again on the non-root port.
        assertEquals("CheckOK", tfactl(1, DB, "checkTFAMain"));
    }

    @Test
    void removeAllEmptiesTheListAndResetRestoresTheDefaultUsers() throws Exception {
        assertEquals("SUCCESS : removeAllTFAUsers", tfactl(1, null, "removeAllTFAUsers"));
        // An empty list prints only the DONE terminator.
        assertEquals("DONE", tfactl(1, null, "listTFAUsers"));
        assertEquals("SUCCESS : resetTFAUsers", tfactl(1, null, "resetTFAUsers"));
        // Reset brings back the CRS owner and the DB owner, in that order, both with the default
        // flags.
        assertEquals(N1 + "!" + CRS + "!USER!true!false\n" + N1 + "!" + DB + "!USER!true!false\nDONE", tfactl(1, null, "listTFAUsers"));
        assertEquals("CheckOK", tfactl(1, CRS, "checkTFAMain"));
    }
}
