package oracle.rat.tfa.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The program's loggers. Each logger's name is also the config.properties key of its level
 * (DEBUG, INFO, WARN or ERROR).
 */
public class TFACLogger {
    public static final TFALog logger = new TFALog("TFACLogger");
    public static final TFALog clientlogger = new TFALog("TFACClientLogger");
    public static final TFALog alertlogger = new TFALog("TFACAlertLogger");
    public static final TFALog scanlogger = new TFALog("TFACScanLogger");
    public static final TFALog collectionlogger = new TFALog("TFACCollectionLogger");
    public static final TFALog isalogger = new TFALog("TFACIsaLogger");
    private static final TFALog[] all = { logger, clientlogger, alertlogger, scanlogger, collectionlogger, isalogger };

    /** In the command-line client: every logger writes to the client log. */
    public static void init() {
        TFALog.toClientLog();
    }

    /** In the daemon: every logger writes to the given file. */
    public static void init(String logFile) throws java.io.IOException {
        TFALog.toFile(logFile);
    }

    /** Field name of each logger to the logger's name. */
    public static Map<String, String> getLoggerMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String[] fields = { "logger", "clientlogger", "alertlogger", "scanlogger", "collectionlogger", "isalogger" };
        for (int i = 0; i < all.length; i++) {
            map.put(fields[i], all[i].getName());
        }
        return map;
    }

    public static void updateLogLevel(String loggerName, String level) {
        for (TFALog log : all) {
            if (log.getName().equals(loggerName)) {
                log.setLevel(level);
            }
        }
    }
}
