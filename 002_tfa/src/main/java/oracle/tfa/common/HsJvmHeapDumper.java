package oracle.tfa.common;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sun.management.HotSpotDiagnosticMXBean;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Dumps the heap when a thread dies of OutOfMemoryError: installDumper sets the handler of
 * uncaught exceptions of a thread (or of the current one), and the handler writes
 * tfa_heap_<pid>_<time>.hprof to the log directory (or the temporary directory) before the
 * error is reported as usual.
 */
public class HsJvmHeapDumper {
    private static final Thread.UncaughtExceptionHandler HANDLER = (thread, error) -> {
        if (error instanceof OutOfMemoryError) {
            dumpHeap();
        }
        System.err.print("Exception in thread \"" + thread.getName() + "\" ");
        error.printStackTrace();
    };

    public static void installDumper() {
        installDumper(Thread.currentThread());
    }

    public static void installDumper(Thread thread) {
        thread.setUncaughtExceptionHandler(HANDLER);
    }

    static synchronized String dumpHeap() {
        String dir = Properties.logDir != null ? Properties.logDir : System.getProperty("java.io.tmpdir");
        String file = dir + File.separator + "tfa_heap_" + ProcessHandle.current().pid() + "_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".hprof";
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file, true);
            TFACLogger.logger.error("OutOfMemoryError: heap dumped to " + file);
            return file;
        } catch (Exception e) {
            TFACLogger.logger.error("OutOfMemoryError: heap dump to " + file + " failed: " + e);
            return null;
        }
    }
}
