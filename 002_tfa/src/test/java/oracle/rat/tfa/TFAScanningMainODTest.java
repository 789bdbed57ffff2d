package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;

/** The on-demand scan of the files its list names, started as its main is. */
class TFAScanningMainODTest {
    @TempDir
    Path base;

    @Test
    void listedLogIsScannedIntoTimedResultsAndTheRepository() throws Exception {
        Path home = base.resolve("home"), log = base.resolve("alert_orcl1.log");
        assertEquals(0, TFAMainTest.run(List.of("bash", "bin/tfa_home.sh", home.toString())).exit());
        Files.writeString(log, "2026-03-01T08:00:01.123+00:00\nStarting ORACLE instance (normal)\n"
                + "Tue Mar 03 09:15:42 2026\nErrors in file x.trc:\nORA-00600: internal error code\n"
                + "2026-03-04 10:30:00.5\nInstance shutdown complete\n");
        Files.copy(log, base.resolve("alert_orcl1.log.gz"));
        Files.writeString(home.resolve("resources/scan_file_list.xml"), "<scanfilelist><file name=\"" + log
                + "\" database=\"orcl\" instance=\"orcl1\"/><file name=\"" + log + ".gz\"/></scanfilelist>");
        DbManager.close();
        try {
            TFAScanningMainOD.main(new String[] { home.toString() });
            String xml = Files.readString(home.resolve("data/odscan_results.xml"));
            String at = " file=\"" + log + "\" instance=\"orcl1\" time=\"2026-03-0";
            assertTrue(xml.contains("<InstanceStartup" + at + "1 08:00:01\" searchstring=\"Starting ORACLE instance\">"), xml);
            assertTrue(xml.contains("<Generic" + at + "3 09:15:42\" searchstring=\"ORA-00600\">ORA-00600: internal"), xml);
            assertTrue(xml.contains("<InstanceShutdown" + at + "4 10:30:00\""), xml);
            assertFalse(xml.contains(".gz"), xml);
            assertNotNull(DbManager.getInstance().getAllEntities(Generic.class).get(log + ":5:ORA-00600"));
            FileEntity f = DbManager.getInstance().getAllEntities(FileEntity.class).get(log.toString());
            assertEquals(List.of(7L, "ALERTLOG", "rdbms"), List.of(f.getNumberOfLines(), f.getType(), f.getComponent()));
        } finally {
            DbManager.close();
        }
    }
}
