package oracle.rat.tfa.singletons;

import oracle.rat.tfa.entity.TFAHost;

/** Look-ups in the repository. */
public class DbGet {
    /** The stored host of that name, or null. */
    public TFAHost lookupHost(String hostname) {
        return DbManager.getInstance().getAllEntities(TFAHost.class).get(hostname);
    }
}
