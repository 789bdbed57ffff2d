// Stand-in for the SQL command-line host's ScriptExecutor: runs a script on a connection and
// records failure in its context (sqldev.error, sqldev.last.err.message.forsqlcode). Statements
// end with ";" at the end of a line, PL/SQL units (CREATE PACKAGE, PROCEDURE, FUNCTION, TRIGGER,
// TYPE, LIBRARY, or a DECLARE/BEGIN block) with a line holding only "/". The script stops at the
// first failing statement.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public class ScriptExecutor {
    private static final Pattern PLSQL = Pattern.compile("\\s*(DECLARE|BEGIN|CREATE\\s+(OR\\s+REPLACE\\s+)?"
        + "((NON)?EDITIONABLE\\s+)?(PACKAGE|PROCEDURE|FUNCTION|TRIGGER|TYPE|LIBRARY))\\b", Pattern.CASE_INSENSITIVE);
    private final Connection conn;
    private String script = "";
    private OutputStream out = OutputStream.nullOutputStream();
    private ScriptRunnerContext ctx = new ScriptRunnerContext(out, null);

    public ScriptExecutor(Connection conn) {
        this.conn = conn;
    }

    public void setStmt(String script) {
        this.script = script;
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    /** Runs the script in a fresh context, so that its properties tell of this run only. */
    public void run() {
        ctx = new ScriptRunnerContext(out, null);
        StringBuilder sql = new StringBuilder();
        boolean plsql = false;
        for (String line : script.split("\r?\n")) {
            String t = line.trim();
            if (sql.length() == 0) {
                if (t.isEmpty()) {
                    continue;
                }
                plsql = PLSQL.matcher(line).lookingAt();
            }
            if (t.equals("/") || (!plsql && t.endsWith(";"))) {
                sql.append(t.equals("/") ? "" : line.substring(0, line.lastIndexOf(';')));
                if (!execute(sql.toString().trim())) {
                    return;
                }
                sql.setLength(0);
            } else {
                sql.append(line).append('\n');
            }
        }
        execute(sql.toString().trim());
    }

    private boolean execute(String sql) {
        if (sql.isEmpty()) {
            return true;
        }
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
            return true;
        } catch (SQLException e) {
            // The database's message without the statement text some drivers append to it.
            String message = String.valueOf(e.getMessage()).split("\n")[0];
            ctx.getProperties().put("sqldev.error", Boolean.TRUE);
            ctx.getProperties().put("sqldev.last.err.message.forsqlcode", message);
            ctx.write(message + "\n");
            return false;
        }
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }
}
