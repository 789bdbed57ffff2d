package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One named logger. Lines go to the daemon's log file once TFACLogger.init(file) has run, to the
 * client log in a command-line client (TFACLogger.init()), and to standard error otherwise.
 */
public class TFALog {
    static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR" };
    private static PrintWriter sink = null;
    private static boolean client = false;
    private final String name;
    private volatile int level = 1;

    TFALog(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    static synchronized void toFile(String file) throws java.io.IOException {
        new java.io.File(file).getParentFile().mkdirs();
        sink = new PrintWriter(new FileWriter(file, true), true);
        client = false;
    }

    static synchronized void toClientLog() {
        client = true;
    }

    /** Unknown level names leave the level as it was. */
    void setLevel(String levelName) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(levelName == null ? "" : levelName.trim())) {
                level = i;
            }
        }
    }

    public void debug(String msg) {
        log(0, msg, null);
    }

    public void info(String msg) {
        log(1, msg, null);
    }

    /** The facility names the part of the work the line belongs to, e.g. COLLECT. */
    public void info(String msg, String facility) {
        log(1, msg, facility);
    }

    public void warn(String msg) {
        log(2, msg, null);
    }

    public void error(String msg) {
        log(3, msg, null);
    }

    private void log(int lvl, String msg, String facility) {
        if (lvl < level) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " "
                + LEVELS[lvl] + " [" + Thread.currentThread().getName() + "] " + name
                + (facility == null ? "" : " " + facility) + ": " + msg;
        synchronized (TFALog.class) {
            if (client) {
                LogFile.printClientLog(line);
            } else if (sink != null) {
                sink.println(line);
            } else {
                System.err.println(line);
            }
        }
    }
}
