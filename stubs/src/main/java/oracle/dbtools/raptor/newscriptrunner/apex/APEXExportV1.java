// Stand-in for the SQL command-line host's APEX export for APEX 19.2 and older: the same
// arguments as APEXExport; each application is one file f<id>.sql from the older export API.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class APEXExportV1 extends APEXExport {

    public APEXExportV1(boolean inHost) {
        super(inHost);
    }

    public static void usage(OutputStream out) {
        write(out, "APEX export arguments (APEX 19.2 and older):\n" + USAGE);
    }

    @Override
    protected void export(long id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT WWV_FLOW_UTILITIES.EXPORT_APPLICATION_TO_CLOB(?) FROM DUAL")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    addFile("f" + id + ".sql", rs.getString(1));
                }
            }
        }
    }
}
