package oracle.rat.tfa.entity;

/** Scan results of kind Generic (the on-demand scan job builds them). */
public class Generic {
    public static void dumptoOracle() {
        throw new UnsupportedOperationException("Writing Generic results is not built yet");
    }
}
