package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A piece of work for the daemon, kept in the repository: what to do (e.g. startdiagcollection),
 * on which node, for whom, with which arguments and metadata, and whether it is complete.
 */
@Entity
public class Action implements Serializable {
    private static final long serialVersionUID = 1L;
    @PrimaryKey
    private String id = UUID.randomUUID().toString();
    private String action;
    private String node;
    private String requester;
    private String args;
    private List<Map> metadata;
    private boolean complete = false;

    public Action(String action, String node, String requester, String args) {
        this.action = action;
        this.node = node;
        this.requester = requester;
        this.args = args;
    }

    public void setMetadata(List<Map> metadata) {
        this.metadata = metadata;
    }

    public void setActionComplete() {
        complete = true;
    }

    public void store() {
        DbManager.getInstance().getAllEntities(Action.class).put(this);
    }

    /** Ids of automatic collections still running: incomplete startdiagcollection actions whose collection is stored. */
    public static List<String> getRunningAutoCollections() {
        List<String> ids = new ArrayList<String>();
        EntityCursor<Action> cursor = DbManager.getInstance().getAllEntities(Action.class).entities();
        for (Action a : cursor) {
            if ("startdiagcollection".equals(a.action) && !a.complete
                    && oracle.rat.tfa.CollectionManager.getCollection(a.id) != null) {
                ids.add(a.id);
            }
        }
        cursor.close();
        return ids;
    }
}
