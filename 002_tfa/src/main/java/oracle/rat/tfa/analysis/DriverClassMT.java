package oracle.rat.tfa.analysis;

import java.util.Vector;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;

/** Scans one file for the search strings, as an on-demand ("OD") scan (the on-demand scan job builds it). */
public class DriverClassMT extends Thread {
    private final FileEntity file;
    private final String mode;
    private volatile boolean interrupted = false;

    public DriverClassMT(FileEntity file, Vector searchStrings, MatchDates dates, String mode) {
        this.file = file;
        this.mode = mode;
    }

    public void interruptODScan() {
        interrupted = true;
    }

    public void run() {
        throw new UnsupportedOperationException("Scanning " + file.getFileName() + " (" + mode + ") is not built yet");
    }
}
