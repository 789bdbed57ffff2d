// Stand-in for the SQL command-line host's ScriptExecutor (runs a script on a connection and
// records failure in its context). Only its shape so far: the generator jobs that use it are a
// later issue.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.sql.Connection;

public class ScriptExecutor {

    public ScriptExecutor(Connection conn) {
    }

    public void setStmt(String script) {
    }

    public void setOut(OutputStream out) {
    }

    public void run() {
        throw new UnsupportedOperationException("ScriptExecutor is not written yet");
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        throw new UnsupportedOperationException("ScriptExecutor is not written yet");
    }
}
