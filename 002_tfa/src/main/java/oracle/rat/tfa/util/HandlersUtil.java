package oracle.rat.tfa.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Locating and running system commands. */
public class HandlersUtil {
    private static final String[] DIRS = { "/bin", "/usr/bin", "/sbin", "/usr/sbin", "/usr/local/bin" };

    /** The full path of a system command, or the bare name when none of the usual directories has it. */
    public static String getCommandLocation(String command) {
        for (String dir : DIRS) {
            File f = new File(dir, command);
            if (f.canExecute()) {
                return f.getPath();
            }
        }
        return command;
    }

    /** Runs each command array (30 s limit) and returns its output under the same key, trimmed when asked. */
    public static Map<String, String> exec2Cmds(HashMap<String, String[]> commands, boolean trim) {
        Map<String, String> results = new HashMap<String, String>();
        for (Map.Entry<String, String[]> e : commands.entrySet()) {
            String out = ExecUtil.execCommand(e.getValue(), 30, TimeUnit.SECONDS);
            results.put(e.getKey(), trim ? out.trim() : out);
        }
        return results;
    }
}
