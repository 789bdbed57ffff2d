package oracle.rat.tfa.entity;

/** Scan results of kind InstanceStartup (the on-demand scan job builds them). */
public class InstanceStartup {
    public static void dumpToOracle() {
        throw new UnsupportedOperationException("Writing InstanceStartup results is not built yet");
    }
}
