package oracle.rat.tfa.util;

import oracle.rat.tfa.CommandLine;

/** Writes to the command-line client's log file (CommandLine.printWriter). */
public class LogFile {
    public static void printClientLog(String msg) {
        if (CommandLine.printWriter != null) {
            CommandLine.printWriter.println(msg);
            CommandLine.printWriter.flush();
        }
    }

    /** Trace lines are written only when the client runs with debugging on. */
    public static void printClientTrace(String msg) {
        if (CommandLine.debug) {
            printClientLog(msg);
        }
    }
}
