/*
 * Gives the primary index of TFAUser records, keyed by user name, from the shared repository.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;

/** Access-list entries by user name. */
public class TFAUserDA {
    public PrimaryIndex<String, TFAUser> pIdx = DbManager.getInstance().getAllEntities(TFAUser.class);
}
