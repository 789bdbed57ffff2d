package oracle.rat.tfa.entity;

/** Scan results of kind InstanceShutdown (the on-demand scan job builds them). */
public class InstanceShutdown {
    public static void dumpToOracle() {
        throw new UnsupportedOperationException("Writing InstanceShutdown results is not built yet");
    }
}
