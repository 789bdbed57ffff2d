package oracle.rat.tfa.util;

import oracle.rat.tfa.analysis.Globals.Global;

/** Output of the daemon side: the console, and trace lines by trace level. */
public class Output {
    public static void print(String msg) {
        System.out.println(msg);
    }

    /** Logged at info when the configured trace level reaches the given level, else at debug. */
    public static void printTrace(String msg, int level) {
        if (Global.getTraceLevel() >= level) {
            TFACLogger.logger.info(msg);
        } else {
            TFACLogger.logger.debug(msg);
        }
    }
}
