/*
 * Runs the lb generator jobs (genobject, genschema, gencontrolfile) against the test database and
 * checks the files they write and the text they print. Where a job calls a database routine that
 * H2 lacks, fake registers one of this class's public static methods under that routine's name
 * with CREATE ALIAS, so the command's own SQL reaches Java code here. The ORDS test instead wraps
 * the connection in a proxy that intercepts only the ords_export call. Most tests finish by
 * checking with captureTables that no LB_CAPTURE table is left behind.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The generator jobs of the lb command on the database stand-in. Where a job needs a database
 * feature the stand-in lacks (DBMS_METADATA, the capture package, APEX, ORDS), the test gives
 * the database a small fake of it (the public static methods below).
 */
public class GeneratorCommandTest extends LbTestBase {
    /**
     * Procedure DDL template; %s receives the object name, so "P1" gives "CREATE OR REPLACE
     * PROCEDURE "HR"."P1" AS BEGIN NULL; END;".
     */
    static final String PROC = "CREATE OR REPLACE PROCEDURE \"HR\".\"%s\" AS BEGIN NULL; END;";

    /**
     * Answers the two-argument DBMS_METADATA.GET_DDL call; the leading newline and indentation,
     * and the CREATE OR REPLACE prefix, must be gone from the written source, as the CDATA check
     * in the first genobject test shows.
     */
    public static String ddl(String type, String name) {
        return "\n  " + PROC.formatted(name);
    }

    /**
     * Answers GET_DDL calls with three arguments and always returns a public database link DDL
     * under the given name, which the PUBLIC_DB_LINK test expects verbatim in the source.
     */
    public static String ddl(String type, String name, String owner) {
        return "\n  CREATE PUBLIC DATABASE LINK \"" + name + "\" USING 'db2'";
    }

    /**
     * Answers the APEX export call; the id in the text lets the test tell f100.xml from f101.xml.
     */
    public static String apex(long id) {
        return "prompt application " + id;
    }

    /**
     * Answers SQLCL_LB_CAPTURE.LOADCAPTURE; H2 passes the calling connection as the first
     * argument. PROCEDURE loads two rows whose names differ only in case (P1 and p1), which
     * genschema must write as two files; REF_CONSTRAINT loads one row; any other type loads
     * nothing.
     */
    public static void load(Connection c, String type, int rank) throws SQLException {
        List<String> meta = type.equals("PROCEDURE") ? List.of(PROC.formatted("P1"), PROC.formatted("p1"))
            : type.equals("REF_CONSTRAINT") ? List.of("ALTER TABLE EMP ADD FOREIGN KEY (D) REFERENCES DEPT (ID)") : List.of();
        for (String m : meta) {
            // SEQ is the row count plus one, numbering rows 1, 2, 3 in the order they are
            // inserted.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO LB_CAPTURE (SEQ, OBJECT_TYPE, OBJECT_RANK, META)"
                + " VALUES ((SELECT COUNT(*) + 1 FROM LB_CAPTURE), ?, ?, ?)")) {
                ps.setString(1, type);
                ps.setInt(2, rank);
                ps.setString(3, m);
                ps.execute();
            }
        }
    }

    /**
     * Answers SORTCAPTURE and does nothing, so the rows keep the order in which load inserted
     * them.
     */
    public static void sort() {
    }

    /**
     * The schema is the part of the name before the first dot, created first so that a qualified
     * alias such as DBMS_METADATA.GET_DDL can be defined; the alias points at the named method of
     * this class.
     */
    void fake(String function, String method) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS " + function.replaceAll("\\..*", ""));
            st.execute("CREATE ALIAS " + function + " FOR '" + getClass().getName() + "." + method + "'");
        }
    }

    /**
     * Reads a file the command wrote into the scripts directory.
     */
    String read(String file) throws Exception {
        return Files.readString(dir.resolve(file));
    }

    /**
     * Returns 1 while an LB_CAPTURE table exists and 0 otherwise; tests expect 0 after every job.
     */
    int captureTables() throws SQLException {
        try (Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = 'LB_CAPTURE'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void helpGenobjectShowsTheUsageOfTheApexExport() {
        String help = lb("lb help genobject");
        assertTrue(help.startsWith(Messages.getString("LB_HELP_GENOBJECT")), help);
        assertTrue(help.endsWith("export every application of the workspace <id>\n"), help);
    }

    /**
     * Running the same genobject twice numbers the second file (p1_procedure1.xml) instead of
     * overwriting; an unquoted name is upper-cased in objectName, a quoted one keeps its case
     * there, while file names are always lower case.
     */
    @Test
    void genobjectWritesAChangelogNamedAfterTheObject() throws Exception {
        fake("DBMS_METADATA.GET_DDL", "ddl");
        assertTrue(lb("lb genobject procedure p1").endsWith("File p1_procedure.xml was created.\n"));
        assertTrue(lb("lb genobject procedure p1").endsWith("File p1_procedure1.xml was created.\n"));
        assertTrue(lb("lb genobject procedure \"Mixed\"").endsWith("File mixed_procedure.xml was created.\n"));
        String xml = read("p1_procedure1.xml");
        assertTrue(xml.contains("<n0:createOracleProcedure objectName=\"P1\" objectType=\"PROCEDURE\" ownerName=\"HR\""), xml);
        assertTrue(xml.contains("<n0:source><![CDATA[PROCEDURE \"HR\".\"P1\" AS BEGIN NULL; END;]]>"), xml);
        assertTrue(read("mixed_procedure.xml").contains("objectName=\"Mixed\""));
        assertEquals(0, captureTables());
    }

    @Test
    void genobjectOfAPublicDatabaseLinkWritesItsChangeType() throws Exception {
        fake("DBMS_METADATA.GET_DDL", "ddl");
        assertTrue(lb("lb genobject public_db_link l1").endsWith("File l1_public_db_link.xml was created.\n"));
        String xml = read("l1_public_db_link.xml");
        assertTrue(xml.contains("<n0:createOracleDbLink objectName=\"L1\" objectType=\"PUBLIC_DB_LINK\" ownerName=\"HR\""), xml);
        assertTrue(xml.contains("<n0:source><![CDATA[CREATE PUBLIC DATABASE LINK \"L1\" USING 'db2']]>"), xml);
    }

    /**
     * Without faked metadata routines, H2 rejects the capture package's SQL; the job prints that
     * error and LB_NO_OBJECT, writes no file and still removes its capture table.
     */
    @Test
    void genobjectWithoutMetadataReportsNoObjectAndDropsTheCaptureTable() throws Exception {
        String result = lb("lb genobject table emp");
        assertTrue(result.startsWith("createCapturePackage()SQL error: Syntax error"), result);
        assertTrue(result.endsWith(Messages.getString("LB_NO_OBJECT")), result);
        assertEquals(0, captureTables());
        assertEquals(List.of(), List.of(dir.toFile().list()));
    }

    /**
     * Each -applicationid is exported in turn into f<id>.xml, and the controller includes the
     * files in that same order.
     */
    @Test
    void genobjectApexWritesAChangelogPerExportedFile() throws Exception {
        fake("WWV_FLOW_UTILITIES.EXPORT_APPLICATION_TO_CLOB", "apex");
        String result = lb("lb genobject apex -applicationid 100 -applicationid 101");
        assertTrue(result.endsWith("Exporting application 100\nExporting application 101\nFile controller.xml was created.\n"), result);
        assertTrue(read("f101.xml").contains("objectName=\"apexObject\" objectType=\"SCRIPT\" ownerName=\"HR\" sourceType=\"STRING\""));
        assertTrue(read("f101.xml").contains("<![CDATA[prompt application 101]]>"));
        assertTrue(read("controller.xml").contains("<include file=\"f100.xml\"/> \n  <include file=\"f101.xml\"/>"));
    }

    @Test
    void genobjectOrdsInEachArgumentForm() throws Exception {
        List<Object> call = new ArrayList<Object>();
        Connection db = conn;
        // Every call other than prepareCall with ords_export text passes to the real connection,
        // including close in the base class teardown; unwrapping InvocationTargetException lets
        // callers see the original SQLException.
        conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
            if (!m.getName().equals("prepareCall") || !a[0].toString().contains("ords_export")) {
                try {
                    return m.invoke(db, a);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            // Records the procedure name after "ords_export.", then each setter's value (sa[1]) in
            // order; the returned CLOB carries the recorded call.
            call.add(a[0].toString().replaceAll("(?s).*ords_export\\.(\\w+).*", "$1"));
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CallableStatement.class }, (s, sm, sa) -> {
                if (sm.getName().startsWith("set")) {
                    call.add(sa[1]);
                } else if (sm.getName().equals("getClob")) {
                    Clob clob = db.createClob();
                    clob.setString(1, "-- " + call);
                    return clob;
                }
                return sm.getName().equals("execute") ? Boolean.FALSE : null;
            });
        });
        // Each row is the argument text, the call it must produce and the file it must write. A
        // false flag is passed as 1, true or omitted as 0: " true false" gives [export_schema, 0,
        // 1]. Repeated base names get numbered suffixes, so the third schema export writes
        // ords-rest_schema2.xml.
        String[][] forms = { { "", "[export_schema, 0, 0]", "ords-rest_schema.xml" },
            { " false", "[export_schema, 1, 0]", "ords-rest_schema1.xml" },
            { " true false", "[export_schema, 0, 1]", "ords-rest_schema2.xml" },
            { " -module HR", "[export_module, HR, 0, 0]", "ords-rest_hr.xml" },
            { " -module HR false", "[export_module, HR, 1, 0]", "ords-rest_hr1.xml" },
            { " -module HR true false", "[export_module, HR, 0, 1]", "ords-rest_hr2.xml" } };
        for (String[] form : forms) {
            call.clear();
            String result = lb("lb genobject ords" + form[0]);
            assertTrue(result.endsWith("File " + form[2] + " was created.\n"), result);
            assertEquals(form[1], call.toString(), form[0]);
        }
        assertTrue(read("ords-rest_hr2.xml").contains("objectName=\"ordsRestExport\" objectType=\"SCRIPT\" ownerName=\"HR\" sourceType=\"STRING\""));
        // A -module without its name, and too many arguments, both print the ORDS help and make no
        // ords_export call.
        for (String help : new String[] { " -module", " a b c d e" }) {
            call.clear();
            assertEquals(Messages.getString("LB_HELP_GENOBJECT_ORDS"), lb("lb genobject ords" + help));
            assertEquals(List.of(), call);
        }
        assertEquals(0, captureTables());
    }

    /**
     * Loading PROCEDURE yields the files p1_procedure.xml and p1_procedure1.xml, and
     * REF_CONSTRAINT yields ref_constraint0.xml, numbered from 0; the controller must include them
     * in the order checked below.
     */
    @Test
    void genschemaWritesAChangelogPerCapturedObjectAndTheController() throws Exception {
        fake("SQLCL_LB_CAPTURE.LOADCAPTURE", "load");
        fake("SQLCL_LB_CAPTURE.SORTCAPTURE", "sort");
        String result = lb("lb genschema");
        assertTrue(result.contains(Messages.getString("LB_FLAGS")), result);
        assertTrue(read("controller.xml").contains("<include file=\"ref_constraint0.xml\"/> \n"
            + "  <include file=\"p1_procedure.xml\"/> \n  <include file=\"p1_procedure1.xml\"/> \n</databaseChangeLog>"));
        assertTrue(read("p1_procedure1.xml").contains("objectName=\"p1\" objectType=\"PROCEDURE\""));
        assertTrue(read("ref_constraint0.xml").contains("<n0:createOracleRefConstraint "));
        assertEquals(0, captureTables());
    }

    /**
     * A new context makes Work the scripts directory, so the controller lands there with its
     * placeholder include.
     */
    @Test
    void gencontrolfileWritesTheControllerInTheScriptsDirectory() throws Exception {
        Files.createDirectory(dir.resolve("Work"));
        ctx = new ScriptRunnerContext(out, dir.resolve("Work").toString());
        assertTrue(lb("lb gencontrolfile").endsWith("File controller.xml was created.\n"));
        assertTrue(Files.readString(dir.resolve("Work/controller.xml")).contains("<include file=\"{filename.xml}\"/>"));
    }
}
