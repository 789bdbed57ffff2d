/*
 * Opens the primary index of stored events keyed by EventMapKey; it asks the entity store directly
 * because getAllEntities only gives String-keyed indexes.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;

/** Stored critical events by key. */
public class EventMapDA {
    public PrimaryIndex<EventMapKey, EventMapEntity> pIdx =
            DbManager.getInstance().getEntityStore().getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
}
