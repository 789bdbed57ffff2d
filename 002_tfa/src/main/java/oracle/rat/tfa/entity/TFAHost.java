/*
 * Keeps one cluster node as a repository entity under its host name, with the login user, password
 * and TFA home directory given at construction. Storing a host whose name is already stored
 * replaces that record, and getHostsInTFA reads the names back.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A node of this TFA cluster, kept in the repository by host name. */
@Entity
public class TFAHost implements Serializable {
    private static final long serialVersionUID = 1L;
    @PrimaryKey
    private String hostname;
    private String username;
    private String password;
    private String tfaHomeDir;

    public TFAHost(String hostname, String username, String password, String tfaHomeDir) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        this.tfaHomeDir = tfaHomeDir;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getTfaHomeDir() {
        return tfaHomeDir;
    }

    /**
     * put overwrites any stored host with the same host name.
     */
    public void store() {
        DbManager.getInstance().getAllEntities(TFAHost.class).put(this);
    }

    /** The names of all stored hosts, in key order. */
    public static List<String> getHostsInTFA() {
        List<String> hosts = new ArrayList<String>();
        // The cursor walks every stored host in key order, so the list comes out sorted by host
        // name as strings; the cursor is closed before the list is returned.
        EntityCursor<TFAHost> cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities();
        for (TFAHost h : cursor) {
            hosts.add(h.getHostname());
        }
        cursor.close();
        return hosts;
    }
}
