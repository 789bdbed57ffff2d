/*
 * Holds one diagnostic collection as a repository entity under its id, with the component list and
 * end time it was built with.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** A diagnostic collection, kept in the repository by id: its components and end time. */
@Entity
public class Collection implements Serializable {
    private static final long serialVersionUID = 1L;
    @PrimaryKey
    private String id;
    private List<String> componentList;
    private Date endTime;

    /**
     * The list is kept as passed and not copied, so the caller's later changes to it show through
     * getComponentList.
     */
    public Collection(String id, List<String> componentList, Date endTime) {
        this.id = id;
        this.componentList = componentList;
        this.endTime = endTime;
    }

    public List<String> getComponentList() { return componentList; }
    public Date getEndTime() { return endTime; }
}
