// Stand-in for the SQL command-line host's CommandListener: the base class of a command plug-in
// that the host offers each typed line to.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

public abstract class CommandListener {

    /** Returns true when this listener consumed the command. */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /** True when the typed word is the command word, ignoring case. */
    public boolean matches(String command, String typed) {
        return typed != null && command.equalsIgnoreCase(typed.trim());
    }
}
