// Stand-in for the SQL command-line host's APEX export. Only its shape so far: the
// genobject apex job that uses it is a later issue.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.OutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.util.LinkedHashMap;

public class APEXExport implements ApexExportInterface {

    public APEXExport(boolean inHost) {
    }

    public static void usage(OutputStream out) {
        throw new UnsupportedOperationException("APEXExport is not written yet");
    }

    public void setConnection(Connection conn) {
    }

    public void setOutStream(OutputStream out) {
    }

    public void setCWD(String dir) {
    }

    public void processArgs(String[] args) throws Exception {
        throw new UnsupportedOperationException("APEXExport is not written yet");
    }

    public void doCapture() throws Exception {
        throw new UnsupportedOperationException("APEXExport is not written yet");
    }

    public LinkedHashMap<String, Clob> getClobData() {
        throw new UnsupportedOperationException("APEXExport is not written yet");
    }
}
