/*
 * Checks that critical events passed to Global.addToCriticalEvents turn into diagnostic
 * collections and notification mail inside a temporary TFA home. Each test first builds the home
 * with open(). It then queues events and polls the file system with await until the asynchronous
 * handler has written its output. Every test closes DbManager in finally, so the next open()
 * reopens the store in its own home. The last test also puts back the Global fields it changed.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFAUserDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/** Automatic collection of critical events that the SRDC mappings name, as a scanner hands them over. */
class TrimZipHandlerTest {
    @TempDir
    Path base;

    @Test
    void srdcEventsOfOneDatabaseMakeOneMergedSrdcCollectionAndAMail() throws Exception {
        // tfactl runs as the owner of the event's file, through su
        assumeTrue("root".equals(System.getProperty("user.name")));
        // The log is the same file open() registers as orcl1's alert log, so events that name it
        // are tied to database orcl.
        Path home = open(), log = base.resolve("alert_orcl1.log");
        try {
            for (String s : new String[] { "ORA-00600", "ORA-04031" }) {
                EventMapEntity e = new EventMapEntity(new Date(), s + ": error", s, 600000L, 60000L, log.toString(), null);
                e.setNotify(true);
                Global.addToCriticalEvents(e);
            }
            Path repo = home.resolve("data/repository");
            // Polls until the first repository directory holds a zip named after that directory
            // with a results.txt entry. Any failure while the output is still missing or half
            // written gives null, so await simply tries again.
            String results = await(() -> {
                try {
                    // findFirst takes whichever directory is listed first, so the assertions below
                    // expect the merged collection to be the only one there.
                    Path d = Files.list(repo).findFirst().get();
                    try (ZipFile z = new ZipFile(d.resolve(d.getFileName() + ".zip").toFile())) {
                        return new String(z.getInputStream(z.getEntry("results.txt")).readAllBytes());
                    }
                } catch (Exception e) {
                    return null;
                }
            }, 60);
            // Each component must appear on a line of its own, ending in a newline.
            for (String c : new String[] { "rdbms", "os", "asm" }) {
                assertTrue(results.contains("SRDC autosrdc component " + c + "\n"), results);
            }
            Path dir = Files.list(repo).findFirst().get();
            // The directory name must start with auto_srdcComposite and end with _node_ followed
            // by this host's name.
            assertTrue(dir.getFileName().toString().matches("auto_srdcComposite\\S+_node_" + Global.myhostname), dir.toString());
            // The database name orcl comes from the FileEntity that open() stored for the alert
            // log.
            assertTrue(Files.readString(dir.resolve("diagcollect.txt")).startsWith("diagcollect -srdc autosrdc -database orcl"));
            // Mail arrives as files under data/mail, and the notification is the first one holding
            // a To: header. It has to reach the notificationAddress that open() appended to the
            // config.
            String mail = await(() -> file(home.resolve("data/mail"), "To: "), 30);
            assertTrue(mail.contains("To: dba@example.com\nSubject: TFA Event Notification from " + Global.myhostname), mail);
            assertTrue(mail.contains("SRDC autosrdc component asm") && mail.contains("Event: ORA-04031"), mail);
        } finally {
            DbManager.close();
        }
    }

    /** Text after the arguments of an error, from the first ";" on, is left out of -eventargs. */
    @Test
    void srdcEventsWhoseArgumentsEndInASemicolonAreCollected() throws Exception {
        assumeTrue("root".equals(System.getProperty("user.name")));
        Path home = open(), log = base.resolve("alert_orcl1.log");
        try {
            for (String s : new String[] { "ORA-00600", "ORA-04031" }) {
                Global.addToCriticalEvents(new EventMapEntity(new Date(), s + ": internal error code, arguments: [kgl];", s,
                        600000L, 60000L, log.toString(), null));
            }
            // This wait ends as soon as the zip exists, without opening it, because only the
            // recorded command is checked.
            String dir = await(() -> {
                File[] d = home.resolve("data/repository").toFile().listFiles();
                return d.length > 0 && new File(d[0], d[0].getName() + ".zip").exists() ? d[0].toString() : null;
            }, 60);
            String cmd = Files.readString(Path.of(dir, "diagcollect.txt"));
            // For example, "ORA-00600: internal error code, arguments: [kgl];" must become
            // "-eventargs ORA-00600: internal error code, arguments: kgl" at the end of the
            // command. The brackets go, and so does everything from the semicolon on.
            assertTrue(cmd.matches("(?s).* -eventargs ORA-0\\d{4}: internal error code, arguments: kgl\n"), cmd);
        } finally {
            DbManager.close();
        }
    }

    /** On the master node, a local event without an SRDC joins the merged collection another node opened. */
    @Test
    void localEventJoinsTheOpenMergedCollection() throws Exception {
        // open() is used here only to load Properties and the store. This test needs no root,
        // since no collection is run.
        open();
        Global.master_node = Global.myhostname;
        // Opens a merged collection for node2 under the id that the assertions below expect back.
        Global.getMergedCollection("node2", "20260101000000");
        // a handler is waiting already, so none is started
        Global.criticalEvents = new PriorityBlockingQueue<>();
        Global.setTrimzipHandlerThread(new TrimZipHandler());
        try {
            EventMapEntity e = new EventMapEntity(new Date(), "CHA_EVENT", "CHA_EVENT", 3600000L, 0L, "CHA_EVENT", null);
            // The return value is the id of the merged collection the event joined.
            assertEquals("20260101000000", Global.addToCriticalEvents(e));
            assertTrue(Global.localEventsForMC.get("20260101000000").contains(e));
        } finally {
            // Puts back the queue, handler, event id, merged-collection state and master role, so
            // later tests in the same JVM do not inherit them.
            Global.criticalEvents = null;
            Global.setTrimzipHandlerThread(null);
            Global.setCriticalEventsID("");
            Global.resetMergedCollectionVariables(null);
            Global.localEventsForMC.clear();
            Global.master_node = null;
            DbManager.close();
        }
    }

    /** A home whose repository knows alert_orcl1.log as orcl1's alert log and root as a user; collections after 1 s. */
    Path open() throws Exception {
        Path log = Files.writeString(base.resolve("alert_orcl1.log"), "ORA-00600\n");
        Path home = base.resolve("home");
        // The script must exit with 0, or the test fails here before any Properties are read.
        assertEquals(0, TFAMainTest.run(List.of("bash", "bin/tfa_home.sh", home.toString())).exit());
        Files.writeString(home.resolve("data/internal/config.properties"),
                "minTimeForAutoDiagCollection=1\nnotificationAddress=dba@example.com\n", StandardOpenOption.APPEND);
        // Closes any store left open by an earlier test before Properties is loaded from this
        // home. That way the user and file written next land in this home's repository.
        DbManager.close();
        Properties.getInstance(home.toString());
        new TFAUserDA().pIdx.put(new TFAUser("root", "USER", true));
        // Ties the log to this host, database orcl, instance orcl1, component rdbms and type
        // ALERTLOG.
        new FileEntityDA().pIdx.put(new FileEntity(log.toString(), Global.myhostname, "orcl", "orcl1", "rdbms", "ALERTLOG"));
        return home;
    }

    /** The first value found gives other than null, asked every 100 ms. */
    static String await(Supplier<String> found, int seconds) throws Exception {
        // Makes seconds * 10 tries, 100 ms apart. For example, 60 gives 600 tries, about 60 s plus
        // the time the calls themselves take.
        for (int i = 0; i < seconds * 10; i++) {
            String s = found.get();
            if (s != null) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not seen in " + seconds + " s");
    }

    /** The text of the first file in dir that holds the given text, or null. */
    static String file(Path dir, String text) {
        try (Stream<Path> s = Files.list(dir)) {
            // The cast lets the Stream be used in a for-each loop, and the try closes it
            // afterwards.
            for (Path p : (Iterable<Path>) s::iterator) {
                if (Files.readString(p).contains(text)) {
                    return Files.readString(p);
                }
            }
        } catch (Exception e) {
            // not there yet
        }
        // Also returns null when the directory is missing, or when any file fails to read, since
        // the exception ends the whole scan.
        return null;
    }
}
