/*
 * Gives each test its own database, a temporary scripts directory and a captured output stream,
 * then runs the lb command on a typed line through lb. The static initializer sets the test
 * database URL before any connection opens. open numbers the databases so no test sees another's
 * tables, and close shuts the connection the test leaves in conn. query flattens a result's first
 * column for simple comparisons.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.host.Host;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** A fresh in-memory stand-in database per test, and the lb command as the host hands it a line. */
abstract class LbTestBase {
    static {
        System.setProperty("standin.db.url", "jdbc:h2:mem:");
    }
    /**
     * Incremented once per test, giving database names lbtest1, lbtest2, ... so that every test
     * connects to a URL of its own.
     */
    static int databases;

    @TempDir
    Path dir;
    Connection conn;
    String db;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ScriptRunnerContext ctx;

    @BeforeEach
    void open() throws Exception {
        db = "lbtest" + ++databases;
        conn = DriverManager.getConnection("jdbc:oracle:thin:@" + db, "hr", "hr");
        ctx = new ScriptRunnerContext(out, dir.toString());
    }

    @AfterEach
    void close() throws Exception {
        conn.close();
    }

    String lb(String line) {
        // Resetting first makes the returned text hold only this command's output.
        out.reset();
        // The command must report that it handled the line.
        assertTrue(new liquibaseCommand().handleEvent(conn, ctx, Host.command(line)));
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Joins the first column of every row, each followed by ";": two NULLs give "null;null;" and
     * no rows give "".
     */
    String query(Connection c, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append(';');
            }
        }
        return sb.toString();
    }
}
