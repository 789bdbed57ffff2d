package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** Runs shell commands with a time limit and returns their output. */
public class ExecUtil {
    public static String execCommand(String command, int timeout, TimeUnit unit) {
        return execCommand(Properties.isWindows() ? new String[] { "cmd.exe", "/c", command } : new String[] { "/bin/sh", "-c", command }, timeout, unit);
    }

    /** Runs the command as the given user (su). */
    public static String execCommand(String user, String command, int timeout, TimeUnit unit) {
        return execCommand(new String[] { "su", user, "-c", command }, timeout, unit);
    }

    /** Standard output and error; a command still running at the limit is killed. */
    public static String execCommand(String[] cmd, int timeout, TimeUnit unit) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = p.getInputStream()) {
                    in.transferTo(out);
                } catch (Exception e) {
                    // the process was killed
                }
            });
            reader.start();
            if (!p.waitFor(timeout, unit)) {
                p.destroyForcibly();
                TFACLogger.logger.error("ExecUtil : Command timed out : " + String.join(" ", cmd));
            }
            reader.join(1000);
            return out.toString();
        } catch (Exception e) {
            TFACLogger.logger.error("ExecUtil : Command failed : " + String.join(" ", cmd) + " : " + e.getMessage());
            return "";
        }
    }
}
