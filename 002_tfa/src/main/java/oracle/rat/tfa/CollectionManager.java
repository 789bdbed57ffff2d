package oracle.rat.tfa;

import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.singletons.DbManager;

/** Finds collections in the repository. */
public class CollectionManager {
    /** The stored collection of that id, or null. */
    public static Collection getCollection(String id) {
        return DbManager.getInstance().getAllEntities(Collection.class).get(id);
    }
}
