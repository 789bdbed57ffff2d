package oracle.rat.tfa.singletons;

import java.util.Vector;

/** The strings the scanners search log files for (the on-demand scan job loads them). */
public class AllSearchStrings {
    private static final AllSearchStrings instance = new AllSearchStrings();

    public static AllSearchStrings getInstance() {
        return instance;
    }

    public Vector getSearchStrings() {
        throw new UnsupportedOperationException("Search strings are not built yet");
    }
}
