/*
 * Integration test that lays out a home with bin/tfa_home.sh, appends two settings to its config
 * and starts the daemon in a separate JVM, with its spool directory set through oracle.clsce.dir.
 * It then waits for the daemon's pid file. Each test drops event files into the spool and polls
 * the Lucene index under data/repository/index, the mail directory and the diag logs until the
 * expected text appears or a time limit passes. Both tests share one daemon, and n numbers the
 * event files across them.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A daemon of node node1 in its own JVM, fed cluster events through its spool directory. */
class ClusterEventViewerTest {
    static Path base, home, spool;
    static Process daemon;
    static int n = 0;

    @BeforeAll
    static void start() throws Exception {
        base = Files.createTempDirectory("tfacev");
        home = base.resolve("home");
        spool = Files.createDirectories(base.resolve("clsce"));
        assertEquals(0, TFAMainTest.run(List.of("bash", "bin/tfa_home.sh", home.toString(), "-host", "node1")).exit());
        // The appended lines set minTimeForAutoDiagCollection to 1 and give the chatfa
        // notification address that the mail assertions check in the To header.
        Files.writeString(home.resolve("data/internal/config.properties"),
                "minTimeForAutoDiagCollection=1\nnotificationAddress.chatfa=cha@example.com\n", StandardOpenOption.APPEND);
        daemon = new ProcessBuilder(TFAMainTest.java(), "-Dtfa.hostname=node1", "-Doracle.clsce.dir=" + spool, "-cp",
                System.getProperty("java.class.path"), "oracle.rat.tfa.TFAMain", home.toString())
                .redirectErrorStream(true).redirectOutput(base.resolve("daemon.out").toFile()).start();
        // await keeps polling until the supplier returns non-null. Returning "" when the daemon
        // has died ends the wait early instead of running the full 30 seconds, and the next line
        // then fails with the daemon's output.
        TrimZipHandlerTest.await(() -> Files.exists(home.resolve("data/internal/.pidfile")) || !daemon.isAlive() ? "" : null, 30);
        assertTrue(daemon.isAlive(), Files.readString(base.resolve("daemon.out")));
    }

    @AfterAll
    static void stop() throws Exception {
        daemon.destroy();
        // If the daemon does not exit within 20 seconds of a normal destroy, it is killed
        // forcibly.
        if (!daemon.waitFor(20, TimeUnit.SECONDS)) {
            daemon.destroyForcibly();
        }
        TFAMainTest.run(List.of("rm", "-rf", base.toString()));
    }

    /** Writes an event file the way a feeder must: complete, then renamed into the spool. */
    static void event(String type, String... data) throws Exception {
        StringBuilder sb = new StringBuilder("type=" + type + "\n");
        for (String d : data) {
            sb.append("data.").append(d).append('\n');
        }
        // The file is written outside the spool and then moved in, so the daemon never sees a
        // half-written event.
        Path tmp = Files.writeString(base.resolve("e.tmp"), sb);
        // ++n gives 001.evt, 002.evt and so on, in the order the events were sent.
        Files.move(tmp, spool.resolve(String.format("%03d.evt", ++n)));
    }

    static void cha(String key, String host, String state, String time) throws Exception {
        event("CHA_INCIDENT_STATE_CHANGE", "PROBLEM_KEY=" + key, "TARGET_NAME=orcl", "TARGET_TYPE=database",
                "HOST_NAME=" + host, "INSTANCE_NAME=orcl1", "STATE=" + state, "TIMESTAMP=" + time);
    }

    /** The first index record that holds every given text. */
    static String record(String... texts) throws Exception {
        // The index is opened anew on every attempt so that later commits are seen; the loop
        // returns the first matching document in index order, and after 20 seconds await gives up.
        return TrimZipHandlerTest.await(() -> {
            try (DirectoryReader r = DirectoryReader.open(FSDirectory.open(home.resolve("data/repository/index")))) {
                for (int i = 0; i < r.maxDoc(); i++) {
                    String rec = r.storedFields().document(i).get("record");
                    if (Stream.of(texts).allMatch(rec::contains)) {
                        return rec;
                    }
                }
            } catch (Exception e) {
                // no commit yet
            }
            return null;
        }, 20);
    }

    @Test
    void abnormalChaEventRepeatedThenClearedIsCollectedOnceIndexedAndMailed() throws Exception {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Two identical ABNORMAL events for one problem and host, followed by a NORMAL one whose
        // host is in another case; the assertions below expect a single critical event and a
        // single collection.
        cha("CPU_CONTENTION", "Node1", "ABNORMAL", time);
        cha("CPU_CONTENTION", "Node1", "ABNORMAL", time);
        // the list keys the event by problem and host in any case: the clear finds it
        cha("CPU_CONTENTION", "NODE1", "NORMAL", time);
        String rec = record("\"name\": \"CPU_CONTENTION\"", "RAISED", "\"collectionid\": \"");
        // Cuts out the 14-digit collection id; for example, a record containing "collectionid":
        // "12345678901234" yields 12345678901234.
        String id = rec.replaceAll(".*\"collectionid\": \"(\\d{14}).*", "$1");
        assertTrue(record("\"name\": \"CPU_CONTENTION\"", "CLEARED").contains("CPU contention Cleared on NODE1"));
        // by its subject: the clear's mail body names "CPU contention on host" too
        assertTrue(TrimZipHandlerTest.await(() -> TrimZipHandlerTest.file(home.resolve("data/mail"), "Event CPU contention on"), 30)
                .contains("To: cha@example.com\nSubject: TFA CHA Event CPU contention on Node1"));
        assertTrue(TrimZipHandlerTest.await(() -> TrimZipHandlerTest.file(home.resolve("data/mail"), "Cleared on NODE1"), 30)
                .contains("Subject: TFA CHA Event CPU contention Cleared on NODE1"));
        String log = TrimZipHandlerTest.await(() -> TrimZipHandlerTest.file(home.resolve("diag/tfa"), "Done processing events"), 60);
        // The AutoCollect arguments must carry that id as -logid and as -cha: followed by four
        // more digits.
        assertTrue(log.matches("(?s).*Args for AutoCollect :  -from \\S+ \\S+ -to \\S+ \\S+ -z tfa_\\S+\\.zip -node local "
                + "-tag collection_\\S+_node_node1 -logid " + id + " -cha:" + id + "\\d{4}\n.*"), log);
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of occurrences; one occurrence gives two pieces, which counts as 1.
        assertEquals(1, log.split("Adding critical event: ", -1).length - 1, log);
        assertEquals(1, log.split("Args for AutoCollect", -1).length - 1, log);
        assertTrue(Files.exists(home.resolve("data/bdb/TFAStore-oracle.rat.tfa.entity.Action.db")));
    }

    @Test
    void resourceStateChangeIsIndexed() throws Exception {
        event("CRS_RESOURCE_STATE_CHANGE", "RESOURCE_NAME=ora.orcl.db", "PREVIOUS_STATE=ONLINE", "CURRENT_STATE=OFFLINE");
        // A resource state change is indexed as a MODIFY record with source CRSEVT.
        assertTrue(record("CRSEVT", "ora.orcl.db").contains("\"operation\": \"MODIFY\",\"source\": \"CRSEVT\""));
    }
}
