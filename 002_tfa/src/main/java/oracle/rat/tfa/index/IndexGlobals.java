package oracle.rat.tfa.index;

/** The event index shared by the daemon's threads; null until it is opened. */
public class IndexGlobals {
    public static DataIndexer dataIndexer = null;
}
