package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * An entry of the TFA access list, kept in the repository by user name. A new entry is allowed
 * and not promoted; sudo records whether the user may run commands through sudo.
 */
@Entity
public class TFAUser implements Serializable {
    private static final long serialVersionUID = 1L;
    @PrimaryKey
    private String userName;
    private String userType;
    private boolean sudo;
    private boolean allowed = true;
    private boolean promoted = false;

    public TFAUser(String userName, String userType, boolean sudo) {
        this.userName = userName;
        this.userType = userType;
        this.sudo = sudo;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }
}
