/*
 * Checks how the lb command applies, previews and rolls back the Oracle change types in changelogs
 * of the Generator's form. change builds one n0-namespaced element and changelog wraps the given
 * elements as numbered changesets in changes.xml, so each test states its changelog in one call.
 * Statements H2 cannot run show up as errors whose text the tests match, which also checks that a
 * failed changeset is not recorded in DATABASECHANGELOG.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The Oracle change types in changelogs as the Generator writes them, on a fresh stand-in database. */
class OracleChangeTypesTest extends LbTestBase {

    /**
     * Runs a setup statement and commits it before the command sees the database.
     */
    void sql(String sql) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
        conn.commit();
    }

    /**
     * sourceType is passed as a whole attribute text, or "" for none; the owner is always HR and
     * replaceIfExists always true.
     */
    static String change(String tag, String name, String type, String sourceType, String source) {
        return "<n0:" + tag + " objectName=\"" + name + "\" objectType=\"" + type + "\" ownerName=\"HR\" " + sourceType
            + " replaceIfExists=\"true\">\n<n0:source><![CDATA[" + source + "]]></n0:source>\n</n0:" + tag + ">";
    }

    /** A changelog in the Generator's form, one changeset for each change; returns its path. */
    String changelog(String... changes) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<databaseChangeLog"
            + " xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/"
            + "dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.6.xsd\">\n");
        for (int i = 0; i < changes.length; i++) {
            // Changeset ids run from 1 in argument order, all by author "Generated".
            sb.append("<changeSet id=\"" + (i + 1) + "\" author=\"Generated\">\n" + changes[i] + "\n</changeSet>\n");
        }
        // Every call writes the same changes.xml, replacing the last one.
        Path file = dir.resolve("changes.xml");
        Files.writeString(file, sb + "</databaseChangeLog>\n");
        return file.toString();
    }

    @Test
    void runOracleScriptFromStringFileAndUrl() throws Exception {
        // The FILE script ends with a "/" line, which must not reach the SQL; the URL script has
        // no terminator at all.
        Files.writeString(dir.resolve("one.sql"), "INSERT INTO T1 VALUES (1)\n/\n");
        Files.writeString(dir.resolve("two.sql"), "INSERT INTO T1 VALUES (2)");
        String cl = changelog(change("runOracleScript", "S", "SCRIPT", "sourceType=\"STRING\"", "CREATE TABLE T1 (ID NUMBER(10))"),
            change("runOracleScript", "S", "SCRIPT", "sourceType=\"FILE\"", "one.sql"),
            change("runOracleScript", "S", "SCRIPT", "sourceType=\"URL\"", dir.resolve("two.sql").toUri().toString()));
        // updatesql prints the three scripts back to back with nothing between them.
        assertEquals("\nCREATE TABLE T1 (ID NUMBER(10))INSERT INTO T1 VALUES (1)INSERT INTO T1 VALUES (2)\n", lb("lb updatesql " + cl));
        // Each statement is reported in the form QueryUtils.outcome builds.
        assertEquals("Table created.\n1 row inserted.\n1 row inserted.\n", lb("lb update " + cl));
        assertEquals("1;2;", query(conn, "select id from t1 order by id"));
        // A script change cannot be rolled back, so LB_NO_ROLLBACK is printed.
        assertEquals(Messages.getString("LB_NO_ROLLBACK"), lb("lb rollback " + cl + " 1"));
    }

    @Test
    void createOracleObjectGetsItsCreateBackAndRollsBackByDropping() throws Exception {
        sql("create table emp (id number(10))");
        String cl = changelog(change("createOracleSynonym", "S1", "SYNONYM", "", "SYNONYM \"HR\".\"S1\" FOR \"HR\".\"EMP\""),
            change("createOracleDimension", "D1", "DIMENSION", "", "CREATE DIMENSION \"HR\".\"D1\" LEVEL L IS (\"HR\".\"EMP\".\"ID\")"),
            change("createOracleProcedure", "P1", "PROCEDURE", "", "EDITIONABLE PROCEDURE \"HR\".\"P1\" AS BEGIN NULL; END;"));
        String sql = lb("lb updatesql " + cl);
        // Sources that lack CREATE get "CREATE OR REPLACE " in front; the dimension already starts
        // with CREATE and is left as written.
        assertTrue(sql.contains("CREATE OR REPLACE SYNONYM \"HR\".\"S1\" FOR \"HR\".\"EMP\"CREATE DIMENSION \"HR\".\"D1\""
            + " LEVEL L IS (\"HR\".\"EMP\".\"ID\")CREATE OR REPLACE EDITIONABLE PROCEDURE \"HR\".\"P1\" AS"), sql);
        String update = lb("lb update " + cl);
        // The synonym is created, then H2 rejects CREATE DIMENSION, so only changeset 1 is
        // recorded and rolling it back drops the synonym.
        assertTrue(update.startsWith("Synonym created.\n" + cl + ": org.h2.jdbc.JdbcSQLSyntaxErrorException: Syntax error in SQL"
            + " statement \"CREATE [*]DIMENSION"), update);
        assertEquals("1;", query(conn, "select id from databasechangelog"));
        assertEquals("Synonym dropped.\n", lb("lb rollback " + cl + " 1"));
        assertEquals("", query(conn, "select id from databasechangelog"));
    }

    @Test
    void createSxmlObjectAsksTheDatabaseForItsDdlAndRollsBackByDropping() throws Exception {
        String cl = changelog(change("createSxmlObject", "T2", "TABLE", "",
            "<TABLE xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\"><SCHEMA>HR</SCHEMA><NAME>T2</NAME></TABLE>"));
        // H2 cannot parse the DECLARE block that asks DBMS_METADATA for the DDL, so the conversion
        // error is printed, prefixed with the changelog path.
        String error = cl + ": Syntax error in SQL statement \"DECLARE [*]h NUMBER;";
        assertTrue(lb("lb updatesql " + cl).startsWith(error), out.toString());
        String update = lb("lb update " + cl);
        // With no DDL to run, update reports that the object was not changed.
        assertTrue(update.startsWith(error) && update.endsWith("\nNo SQL to execute object not changed.\n"), update);
        sql("create table t2 (id number)");
        // Rollback drops the table that was created by hand and then records the action in the
        // action log.
        assertEquals("Table dropped.\nAction log updated.\n", lb("lb rollback " + cl + " 1"));
        assertEquals("", query(conn, "select table_name from all_tables where table_name = 'T2'"));
    }

    @Test
    void rollbackOfCreateSxmlObjectFailsWhenTheActionLogCannotBeMade() throws Exception {
        String cl = changelog(change("createSxmlObject", "T2", "TABLE", "",
            "<TABLE xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\"><SCHEMA>HR</SCHEMA><NAME>T2</NAME></TABLE>"));
        lb("lb update " + cl);
        sql("create table t2 (id number)");
        // A view named DATABASECHANGELOG_ACTIONS leaves no room for the action log, so the
        // rollback fails, names it and keeps changeset 1 recorded.
        sql("create view databasechangelog_actions as select id from t2");
        String rollback = lb("lb rollback " + cl + " 1");
        assertTrue(rollback.contains("DATABASECHANGELOG_ACTIONS"), rollback);
        assertEquals("1;", query(conn, "select id from databasechangelog"));
    }

    /**
     * A directory change shared by the two directory tests.
     */
    static final String DIRECTORY = change("createOracleDirectory", "TMPDIR", "DIRECTORY", "", "CREATE DIRECTORY TMPDIR AS '/tmp'");

    @Test
    void directoryJobAndProcedureChanges() throws Exception {
        String cl = changelog(DIRECTORY, change("createOracleJob", "J1", "JOB", "", "BEGIN DBMS_SCHEDULER.CREATE_JOB('J1'); END;"),
            change("dropOracleJob", "J1", "JOB", "", ""), change("dropOracleDirectory", "TMPDIR", "DIRECTORY", "", ""),
            change("dropOracleProcedure", "P1", "PROCEDURE", "", ""),
            change("rollbackOraclePlSqlChange", "P1", "PROCEDURE", "", "PROCEDURE P1 AS BEGIN NULL; END;"));
        // Drop job becomes a forced DBMS_SCHEDULER.DROP_JOB on the owner-qualified name; the
        // procedure drop is qualified as HR.P1 while the directory drop is not;
        // rollbackOraclePlSqlChange recreates its source with CREATE OR REPLACE.
        assertEquals("\nCREATE OR REPLACE DIRECTORY TMPDIR AS '/tmp'BEGIN DBMS_SCHEDULER.CREATE_JOB('J1'); END;BEGIN "
            + "DBMS_SCHEDULER.DROP_JOB(job_name => 'HR.J1', force => TRUE); END;DROP DIRECTORY TMPDIRDROP PROCEDURE HR.P1"
            + "CREATE OR REPLACE PROCEDURE P1 AS BEGIN NULL; END;\n", lb("lb updatesql " + cl));
        String update = lb("lb update " + cl);
        // H2 rejects the first changeset's CREATE OR REPLACE DIRECTORY, so nothing after it runs
        // and no changeset is recorded.
        assertTrue(update.startsWith(cl + ": org.h2.jdbc.JdbcSQLSyntaxErrorException: Syntax error in SQL statement "
            + "\"CREATE OR REPLACE [*]DIRECTORY TMPDIR"), update);
        assertEquals("", query(conn, "select id from databasechangelog"));
    }

    @Test
    void rollbackOfCreateOracleDirectoryDropsIt() throws Exception {
        String cl = changelog(DIRECTORY);
        lb("lb update " + cl);
        // The update failed, so this row makes changeset 1 look applied and lets the rollback
        // reach its DROP DIRECTORY, which H2 rejects, leaving the row in place.
        sql("insert into databasechangelog (id, author, filename, dateexecuted, orderexecuted, exectype) values "
            + "('1', 'Generated', '" + cl + "', sysdate, 1, 'EXECUTED')");
        String rollback = lb("lb rollback " + cl + " 1");
        assertTrue(rollback.startsWith(cl + ": org.h2.jdbc.JdbcSQLSyntaxErrorException: Syntax error in SQL statement "
            + "\"DROP [*]DIRECTORY TMPDIR\""), rollback);
        assertEquals("1;", query(conn, "select id from databasechangelog"));
    }
}
