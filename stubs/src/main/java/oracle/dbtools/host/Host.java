// Stand-in for the SQL command-line host program, doing the host's part and no more: it connects,
// finds the command plug-ins through java.util.ServiceLoader of SQLCLService, offers each typed
// line to them and runs the lines that none takes as SQL. Work is committed at exit.
// Usage: Host [<jdbc url> [<user> [<password>]]]   (default jdbc:oracle:thin:@main hr hr)
package oracle.dbtools.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class Host {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:oracle:thin:@main";
        String user = args.length > 1 ? args[1] : "hr";
        String password = args.length > 2 ? args[2] : user;
        List<CommandListener> listeners = new ArrayList<CommandListener>();
        for (SQLCLService service : ServiceLoader.load(SQLCLService.class)) {
            listeners.add(service.getCommandListener().getDeclaredConstructor().newInstance());
        }
        ScriptRunnerContext ctx = new ScriptRunnerContext(System.out, System.getProperty("user.dir"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try (Connection conn = DriverManager.getConnection(url, user, password)) {
            String line;
            // Each input line is run as one whole command here, unlike the real host, which keeps
            // reading the lines of a statement until a closing ; or /.
            while ((line = prompt(in)) != null && !line.matches("(?i)exit|quit")) {
                if (!line.isEmpty()) {
                    run(conn, ctx, listeners, line);
                }
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        }
    }

    private static String prompt(BufferedReader in) throws java.io.IOException {
        if (System.console() != null) {
            System.out.print("SQL> ");
        }
        String line = in.readLine();
        return line == null ? null : line.trim();
    }

    /** Offers the line to each listener until one takes it; otherwise runs it as SQL. */
    public static void run(Connection conn, ScriptRunnerContext ctx, List<CommandListener> listeners, String line) {
        ISQLCommand cmd = command(line);
        try {
            for (CommandListener listener : listeners) {
                listener.beginEvent(conn, ctx, cmd);
                boolean taken = listener.handleEvent(conn, ctx, cmd);
                listener.endEvent(conn, ctx, cmd);
                if (taken) {
                    return;
                }
            }
            try (Statement st = conn.createStatement()) {
                if (st.execute(line.replaceAll(";\\s*$", ""))) {
                    printRows(ctx, st.getResultSet());
                } else {
                    ctx.write(st.getUpdateCount() + " rows affected.\n");
                }
            }
        } catch (SQLException | RuntimeException e) {
            ctx.write("Error: " + e + "\n");
        }
    }

    public static ISQLCommand command(String line) {
        return new ISQLCommand() {
            public String getSql() {
                return line;
            }

            public String getLoweredTrimmedNoWhitespaceSQL() {
                return line.toLowerCase().replaceAll("\\s+", "");
            }
        };
    }

    /**
     * Rows are written tab-separated under their column labels, unlike the real host, which lines
     * up its columns under underlined headings.
     */
    private static void printRows(ScriptRunnerContext ctx, ResultSet rs) throws SQLException {
        int cols = rs.getMetaData().getColumnCount();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= cols; i++) {
            sb.append(i > 1 ? "\t" : "").append(rs.getMetaData().getColumnLabel(i));
        }
        int rows = 0;
        while (rs.next()) {
            sb.append('\n');
            for (int i = 1; i <= cols; i++) {
                sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
            }
            rows++;
        }
        ctx.write(sb + "\n" + rows + " rows selected.\n");
    }
}
