// Stand-in for the SQL command-line host's APEX export interface.
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.OutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.util.LinkedHashMap;

public interface ApexExportInterface {
    void setConnection(Connection conn);

    void setOutStream(OutputStream out);

    void setCWD(String dir);

    void processArgs(String[] args) throws Exception;

    void doCapture() throws Exception;

    LinkedHashMap<String, Clob> getClobData();
}
