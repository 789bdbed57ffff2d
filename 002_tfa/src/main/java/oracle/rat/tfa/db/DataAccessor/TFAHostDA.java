/*
 * Gives the primary index of TFAHost records, keyed by host name, from the shared repository.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

/** Stored hosts by host name. */
public class TFAHostDA {
    public PrimaryIndex<String, TFAHost> pIdx = DbManager.getInstance().getAllEntities(TFAHost.class);
}
