/*
 * Drives each lb job with a typed line against a fresh database and a small changelog, then checks
 * what it prints, the tables it makes and the files it writes. The changelog is written into the
 * scripts directory before each test, so relative names such as emp.xml resolve there. Lock tests
 * build on lockByOther, and diff tests on otherDatabase, which applies the changelog to HR and
 * sets up a second, different schema to compare it with.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each job of the lb command as the host hands it a typed line, on a fresh stand-in database. */
class LiquibaseCommandTest extends LbTestBase {
    /**
     * Two changesets by author "t": id 1 creates EMP with a primary key ID and a VARCHAR2(50)
     * NAME, id 2 creates DEPT.
     */
    static final String CHANGELOG = "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/"
        + "dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.6.xsd\">\n"
        + "<changeSet id=\"1\" author=\"t\"><createTable tableName=\"EMP\">"
        + "<column name=\"ID\" type=\"NUMBER(10)\"><constraints primaryKey=\"true\"/></column>"
        + "<column name=\"NAME\" type=\"VARCHAR2(50)\"/></createTable></changeSet>\n"
        + "<changeSet id=\"2\" author=\"t\"><createTable tableName=\"DEPT\">"
        + "<column name=\"ID\" type=\"NUMBER(10)\"/></createTable></changeSet>\n</databaseChangeLog>\n";

    @BeforeEach
    void changelog() throws Exception {
        Files.writeString(dir.resolve("emp.xml"), CHANGELOG);
    }

    /**
     * Lists HR's tables in name order, for example "DEPT;EMP;".
     */
    String tables() throws Exception {
        return query(conn, "select table_name from all_tables where owner = 'HR' order by table_name");
    }

    @Test
    void help() {
        assertEquals(Messages.getString("LB_HELP_OVERVIEW"), lb("lb help"));
    }

    @Test
    void helpOfCommand() {
        assertEquals(Messages.getString("LB_HELP_DIFF"), lb("liquibase help diff"));
    }

    @Test
    void unknownSubcommandShowsOverview() {
        assertEquals(Messages.getString("LB_HELP_OVERVIEW"), lb("lb frobnicate emp.xml"));
    }

    /**
     * A successful update prints nothing and writes its SQL to emp.xml-<digits>.log; running it
     * again adds no DATABASECHANGELOG rows because both changesets are already recorded.
     */
    @Test
    void updateRunsChangesetsAndLogsTheirSql() throws Exception {
        Path changelog = dir.resolve("emp.xml");
        assertEquals("", lb("lb update " + changelog + " false"));
        assertEquals("DATABASECHANGELOG;DATABASECHANGELOGLOCK;DEPT;EMP;", tables());
        assertEquals("1;2;", query(conn, "select id from databasechangelog order by id"));
        Path log;
        try (Stream<Path> files = Files.list(dir)) {
            log = files.filter(f -> f.getFileName().toString().matches("emp\\.xml-\\d+\\.log")).findFirst().get();
        }
        String sql = Files.readString(log);
        assertTrue(sql.contains("CREATE TABLE EMP (ID NUMBER(10) NOT NULL"), sql);
        assertTrue(sql.contains("CREATE TABLE DEPT"), sql);
        assertEquals("", lb("lb update " + changelog));
        assertEquals("1;2;", query(conn, "select id from databasechangelog order by id"));
    }

    /**
     * The log of a relatively named changelog is written into the scripts directory.
     */
    @Test
    void updateLogsInTheScriptsDirectory() throws Exception {
        assertEquals("", lb("lb update emp.xml"));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().matches("emp\\.xml-\\d+\\.log")).count());
        }
    }

    /**
     * updatesql prints schema-qualified SQL (HR.EMP) and creates no table.
     */
    @Test
    void updatesqlShowsSqlWithoutRunningIt() throws Exception {
        String sql = lb("lb updatesql emp.xml");
        assertTrue(sql.contains("CREATE TABLE HR.EMP (ID NUMBER(10) NOT NULL"), sql);
        assertTrue(sql.contains("CREATE TABLE HR.DEPT (ID NUMBER(10))"), sql);
        assertEquals("", tables());
    }

    /**
     * After changeset 3 is appended, status reports one pending changeset for the user and URL,
     * identified as file::id::author.
     */
    @Test
    void statusListsPendingChangesets() throws Exception {
        lb("lb update " + dir.resolve("emp.xml"));
        Files.writeString(dir.resolve("emp.xml"), CHANGELOG.replace("</databaseChangeLog>",
            "<changeSet id=\"3\" author=\"t\"><dropTable tableName=\"DEPT\"/></changeSet></databaseChangeLog>"));
        String status = lb("lb status emp.xml");
        assertTrue(status.contains("1 change sets have not been applied to HR@jdbc:oracle:thin:@" + db), status);
        assertTrue(status.contains("emp.xml::3::t"), status);
    }

    @Test
    void validate() {
        assertEquals("Changelog emp.xml is valid.\n", lb("lb validate emp.xml"));
    }

    @Test
    void changelogThatFailsToParse() throws Exception {
        Files.writeString(dir.resolve("bad.xml"), CHANGELOG.replace("</changeSet>\n</data", "\n</data"));
        String error = lb("lb validate bad.xml");
        assertTrue(error.startsWith("Liquibase error: Error parsing line 4"), error);
    }

    /**
     * Rolling back a count of 1 undoes only the last changeset, dropping DEPT and its log row.
     */
    @Test
    void rollbackUndoesTheLastChangesets() throws Exception {
        lb("lb update " + dir.resolve("emp.xml"));
        assertEquals("", lb("lb rollback emp.xml 1"));
        assertEquals("DATABASECHANGELOG;DATABASECHANGELOGLOCK;EMP;", tables());
        assertEquals("1;", query(conn, "select id from databasechangelog"));
    }

    /**
     * changelogsync writes its INSERTs into changelogsync_emp.xml instead of running them, so no
     * tables appear.
     */
    @Test
    void changelogsyncWritesTheSqlThatMarksChangesetsAsRun() throws Exception {
        assertEquals("File changelogsync_emp.xml was created.\n", lb("lb changelogsync emp.xml"));
        String sql = Files.readString(dir.resolve("changelogsync_emp.xml"));
        assertTrue(sql.contains("INSERT INTO HR.DATABASECHANGELOG (ID, AUTHOR, FILENAME"), sql);
        assertTrue(sql.contains("VALUES ('2', 't', "), sql);
        assertEquals("", tables());
    }

    /**
     * Runs an update so the lock table exists, then marks its row as held by "other".
     */
    void lockByOther() throws Exception {
        lb("lb update " + dir.resolve("emp.xml"));
        try (Statement st = conn.createStatement()) {
            st.execute("update databasechangeloglock set locked = 1, lockedby = 'other', lockgranted = sysdate");
        }
    }

    @Test
    void listlocks() throws Exception {
        assertEquals(Messages.getString("LB_NO_LOCKS"), lb("lb listlocks emp.xml"));
        lockByOther();
        // Listing shows a header and one row per lock, tab-separated.
        assertEquals("\nID\t\tUSER\n1\t\tother\n", lb("lb listlocks emp.xml"));
    }

    @Test
    void releaselocks() throws Exception {
        lockByOther();
        assertEquals("Released the locks (emp.xml).\n", lb("lb releaselocks emp.xml"));
        assertEquals("0;", query(conn, "select locked from databasechangeloglock"));
    }

    @Test
    void clearchecksums() throws Exception {
        lb("lb update " + dir.resolve("emp.xml"));
        assertEquals("Cleared the checksums (emp.xml).\n", lb("lb clearchecksums emp.xml"));
        // Both recorded changesets lose their checksums.
        assertEquals("null;null;", query(conn, "select md5sum from databasechangelog"));
    }

    /**
     * A second database reached as scott, whose schema differs from HR in three ways: DEPT is
     * missing, BONUS is extra and EMP.NAME is VARCHAR2(20) rather than 50.
     */
    void otherDatabase() throws Exception {
        lb("lb update " + dir.resolve("emp.xml"));
        try (Connection other = DriverManager.getConnection("jdbc:oracle:thin:@" + db + "b", "scott", "tiger");
            Statement st = other.createStatement()) {
            st.execute("create table emp (id number(10) primary key, name varchar2(20))");
            st.execute("create table bonus (amount number)");
        }
    }

    /**
     * The written changelog turns scott's schema into HR's: create DEPT, drop BONUS and widen NAME
     * back to 50.
     */
    @Test
    void diffWritesChangelog() throws Exception {
        otherDatabase();
        assertEquals("File diffResult.xml was created.\n", lb("lb diff " + db + "b scott tiger"));
        String xml = Files.readString(dir.resolve("diffResult.xml"));
        assertTrue(xml.contains("<createTable tableName=\"DEPT\""), xml);
        assertTrue(xml.contains("<dropTable tableName=\"BONUS\"/>"), xml);
        assertTrue(xml.contains("<modifyDataType columnName=\"NAME\" newDataType=\"varchar(50 CHAR)\" tableName=\"EMP\"/>"), xml);
    }

    @Test
    void diffClosesItsConnectionToTheOtherDatabase() throws Exception {
        otherDatabase();
        lb("lb diff " + db + "b scott tiger");
        try (Connection other = DriverManager.getConnection("jdbc:oracle:thin:@" + db + "b", "scott", "tiger")) {
            // Only this check's own session may remain, so diff must have closed its connection.
            assertEquals("1;", query(other, "select count(*) from information_schema.sessions"));
        }
    }

    @Test
    void diffWritesReport() throws Exception {
        otherDatabase();
        // A trailing true writes a text report instead of a changelog.
        assertEquals("File diffResult.txt was created.\n", lb("lb diff " + db + "b scott tiger true"));
        String report = Files.readString(dir.resolve("diffResult.txt"));
        assertTrue(report.contains("Compared Schemas: HR -> SCOTT"), report);
        assertTrue(report.contains("Unexpected Table(s): \n     BONUS\n"), report);
        assertTrue(report.contains("type changed from 'VARCHAR(50 CHAR)' to 'VARCHAR(20 CHAR)'"), report);
    }

    @Test
    void noConnection() throws Exception {
        // A closed connection makes every job print LB_NO_CONNECTION.
        conn.close();
        assertEquals(Messages.getString("LB_NO_CONNECTION"), lb("lb status emp.xml"));
    }

    @Test
    void missingArgumentShowsTheCommandsHelp() {
        // Rollback without its count prints the rollback help instead of running.
        assertEquals(Messages.getString("LB_HELP_ROLLBACK"), lb("lb rollback emp.xml"));
    }
}
