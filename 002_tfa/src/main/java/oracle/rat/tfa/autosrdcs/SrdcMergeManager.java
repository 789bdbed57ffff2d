package oracle.rat.tfa.autosrdcs;

import java.util.List;

/** Merges SRDC definitions into one (the automatic-collection job builds it). */
public class SrdcMergeManager {
    public static SrdcCollection merge(List<SrdcCollection> sources) {
        throw new UnsupportedOperationException("Merging SRDC definitions is not built yet");
    }
}
