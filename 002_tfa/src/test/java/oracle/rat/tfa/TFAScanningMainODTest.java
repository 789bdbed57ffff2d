/*
 * Lays out a fresh home in a JUnit temp directory for each test and writes the scan list into
 * resources/scan_file_list.xml. It runs TFAScanningMainOD with "od" and the home in a JVM of its
 * own and reads data/odscan_results.xml. The test then opens the same home's repository in this
 * JVM to check the entities. Each test closes DbManager in finally so the next home starts without
 * an open repository.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/** The on-demand scan of the files its list names, started as its main is, in a JVM of its own. */
class TFAScanningMainODTest {
    @TempDir
    Path base;
    Path home;

    @BeforeEach
    void layOut() throws Exception {
        home = base.resolve("home");
        assertEquals(0, TFAMainTest.run(List.of("bash", "bin/tfa_home.sh", home.toString())).exit());
    }

    /** Scans with the given scan file list; the TFA home is the second argument. */
    String scan(String list) throws Exception {
        // Overwrites the layout's list, wrapping the given entries in the scanfilelist element.
        Files.writeString(home.resolve("resources/scan_file_list.xml"), "<scanfilelist>" + list + "</scanfilelist>");
        TFAMainTest.Out out = TFAMainTest.run(List.of(TFAMainTest.java(), "-cp", System.getProperty("java.class.path"),
                "oracle.rat.tfa.TFAScanningMainOD", "od", home.toString()));
        assertEquals(0, out.exit(), out.text());
        // Closes any repository this JVM holds and loads this home's properties before the test
        // queries DbManager.
        DbManager.close();
        Properties.getInstance(home.toString());
        return Files.readString(home.resolve("data/odscan_results.xml"));
    }

    @Test
    void listedLogsAreScannedIntoTimedResultsAndTheRepository() throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            Path log = Files.writeString(base.resolve("alert_orcl" + i + ".log"), "2026-03-0" + i + "T08:00:01.123+00:00\n"
                    + "Starting ORACLE instance (normal)\nTue Mar 03 09:15:42 2026\nErrors in file x.trc:\n"
                    + "ORA-00600: internal error code\n2026-03-04 10:30:00.5\nInstance shutdown complete\n");
            list.append("<file name=\"" + log + "\" database=\"orcl\" instance=\"orcl" + i + "\"/>");
        }
        // A .gz copy that is plain text and listed with no database or instance. The check at the
        // end asserts that no ".gz" appears in the results.
        Files.copy(base.resolve("alert_orcl1.log"), base.resolve("alert_orcl1.log.gz"));
        String xml = scan(list + "<file name=\"" + base.resolve("alert_orcl1.log.gz") + "\"/>");
        try {
            for (int i = 1; i <= 2; i++) {
                Path log = base.resolve("alert_orcl" + i + ".log");
                // The attributes shared by each element of log i, up to the day digit of its time.
                String at = " file=\"" + log + "\" instance=\"orcl" + i + "\" time=\"2026-03-0";
                assertTrue(xml.contains("<InstanceStartup" + at + i + " 08:00:01\" searchstring=\"Starting ORACLE instance\">"), xml);
                assertTrue(xml.contains("<Generic" + at + "3 09:15:42\" searchstring=\"ORA-00600\">ORA-00600: internal"), xml);
                assertTrue(xml.contains("<InstanceShutdown" + at + "4 10:30:00\""), xml);
                assertNotNull(DbManager.getInstance().getAllEntities(Generic.class).get(log + ":5:ORA-00600"));
                FileEntity f = DbManager.getInstance().getAllEntities(FileEntity.class).get(log.toString());
                assertEquals(List.of(7L, "ALERTLOG", "rdbms"), List.of(f.getNumberOfLines(), f.getType(), f.getComponent()));
            }
            assertFalse(xml.contains(".gz"), xml);
        } finally {
            DbManager.close();
        }
    }

    @Test
    void emptyListScansNothing() throws Exception {
        String xml = scan("");
        try {
            assertFalse(xml.contains("searchstring"), xml);
            // No FileEntity was stored from an empty list.
            assertFalse(DbManager.getInstance().getAllEntities(FileEntity.class).entities().iterator().hasNext());
        } finally {
            DbManager.close();
        }
    }
}
