// Stand-in for the SQL command-line host's APEX export (APEX after 19.2), a client of the APEX
// host inside the database: it takes the export arguments, asks the database's APEX export API
// for the files of each application and keeps them as clobs by file name.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class APEXExport implements ApexExportInterface {
    static final String USAGE = "  -applicationid <id>   export the application <id> (may be given more than once)\n"
        + "  -workspaceid <id>     export every application of the workspace <id>\n";
    protected Connection conn;
    private OutputStream out = OutputStream.nullOutputStream();
    private final List<Long> applications = new ArrayList<Long>();
    private Long workspace;
    private final LinkedHashMap<String, Clob> files = new LinkedHashMap<String, Clob>();

    /** The export runs inside the host, which takes the files from getClobData. */
    public APEXExport(boolean inHost) {
    }

    public static void usage(OutputStream out) {
        write(out, "APEX export arguments (APEX after 19.2):\n" + USAGE);
    }

    static void write(OutputStream out, String text) {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    public void setOutStream(OutputStream out) {
        this.out = out;
    }

    /** The files stay in memory (getClobData), so the directory is not needed. */
    public void setCWD(String dir) {
    }

    public void processArgs(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toLowerCase();
            // Only -applicationid and -workspaceid are accepted here, and anything else throws;
            // the real export also takes further options, such as -split or -skipExportDate.
            if (i + 1 == args.length || !(arg.equals("-applicationid") || arg.equals("-workspaceid"))) {
                throw new IllegalArgumentException("Unknown or incomplete APEX export argument " + args[i] + "\n" + USAGE);
            }
            long id = Long.parseLong(args[++i]);
            if (arg.equals("-workspaceid")) {
                workspace = id;
            } else {
                applications.add(id);
            }
        }
        if (applications.isEmpty() && workspace == null) {
            throw new IllegalArgumentException("No application or workspace to export\n" + USAGE);
        }
    }

    public void doCapture() throws Exception {
        if (workspace != null) {
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT APPLICATION_ID FROM APEX_APPLICATIONS WHERE WORKSPACE_ID = ? ORDER BY APPLICATION_ID")) {
                ps.setLong(1, workspace);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        applications.add(rs.getLong(1));
                    }
                }
            }
        }
        for (long id : applications) {
            write(out, "Exporting application " + id + "\n");
            export(id);
        }
    }

    /** Adds the files of one application. */
    protected void export(long id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT NAME, CONTENTS FROM TABLE(APEX_EXPORT.GET_APPLICATION(P_APPLICATION_ID => ?))")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    addFile(rs.getString(1), rs.getString(2));
                }
            }
        }
    }

    protected void addFile(String name, String contents) throws SQLException {
        Clob clob = conn.createClob();
        clob.setString(1, contents == null ? "" : contents);
        files.put(name, clob);
    }

    public LinkedHashMap<String, Clob> getClobData() {
        return files;
    }
}
