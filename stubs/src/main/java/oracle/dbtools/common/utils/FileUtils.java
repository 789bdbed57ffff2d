// Stand-in for the SQL command-line host's FileUtils: file names and the script's directory.
package oracle.dbtools.common.utils;

import java.net.URI;
import java.nio.file.Paths;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class FileUtils {

    /** A file: URL becomes its local path; any other name is returned unchanged. */
    public static String decodeIfFile(String name) {
        if (name != null && name.startsWith("file:")) {
            return Paths.get(URI.create(name)).toString();
        }
        return name;
    }

    /** The script's current directory, or the process directory when it has none. */
    public static String getCWD(ScriptRunnerContext ctx) {
        if (ctx == null || ctx.getCurrentDirectory() == null) {
            return System.getProperty("user.dir");
        }
        return ctx.getCurrentDirectory();
    }
}
