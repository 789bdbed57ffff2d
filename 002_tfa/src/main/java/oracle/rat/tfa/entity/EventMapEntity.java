/*
 * Records one critical event as a repository entity whose key is built from its time, file,
 * matched line and search string. Storing an event with the same four values replaces the earlier
 * record. The trim buffers, flags and process time are plain data that the setters change without
 * touching the key. Sorting, equality and hashing all go through that key, so events order by time
 * first.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;

/**
 * A critical event found in a file: the matched line (str), the search string that matched (it
 * names the event), the time, and the trim buffers in milliseconds before and after it that a
 * collection covers. Ordered by time; equal when the keys are equal.
 */
@Entity
public class EventMapEntity implements Comparable<EventMapEntity>, Serializable {
    private static final long serialVersionUID = 1L;
    @PrimaryKey
    private EventMapKey key;
    private Date timestamp;
    private String str;
    private String searchString;
    private long eventStartTrimBuffer;
    private long eventEndTrimBuffer;
    private String fileName;
    private List<String> instances;
    private List<String> extraComponents;
    private String cellIdentifier;
    private boolean notify;
    private boolean clusterwide;
    private boolean processStatus;
    private Date processTime;

    public EventMapEntity(Date timestamp, String str, String searchString, long eventStartTrimBuffer,
            long eventEndTrimBuffer, String fileName, List<String> instances) {
        // The key is fixed here from the constructor arguments; a null timestamp makes the key's
        // compareTo and hashCode fail, since both call getTime.
        this.key = new EventMapKey(timestamp, fileName, str, searchString);
        this.timestamp = timestamp;
        this.str = str;
        this.searchString = searchString;
        this.eventStartTrimBuffer = eventStartTrimBuffer;
        this.eventEndTrimBuffer = eventEndTrimBuffer;
        this.fileName = fileName;
        this.instances = instances;
    }

    public Date getTimestamp() { return timestamp; }
    public String getStr() { return str; }
    public String getSearchString() { return searchString; }
    /**
     * The event name is the search string that matched, the same value getSearchString returns;
     * Blackout looks blackouts up by it.
     */
    public String getEventName() { return searchString; }
    public long getEventStartTrimBuffer() { return eventStartTrimBuffer; }
    public long getEventEndTrimBuffer() { return eventEndTrimBuffer; }
    public String getFileName() { return fileName; }
    public List<String> getExtraComponents() { return extraComponents; }
    public void setExtraComponents(List<String> extraComponents) { this.extraComponents = extraComponents; }
    public String getCellIdentifier() { return cellIdentifier; }
    public boolean isNotify() { return notify; }
    public void setNotify(boolean notify) { this.notify = notify; }
    public boolean isClusterwide() { return clusterwide; }
    public void setClusterwide(boolean clusterwide) { this.clusterwide = clusterwide; }
    public boolean isProcessStatus() { return processStatus; }
    public void setProcessStatus(boolean processStatus) { this.processStatus = processStatus; }
    public Date getProcessTime() { return processTime; }
    public void setProcessTime(Date processTime) { this.processTime = processTime; }

    /**
     * Puts this event into the EventMapKey index, replacing any stored event with an equal key.
     */
    public void store() {
        new EventMapDA().pIdx.put(this);
    }

    /**
     * Orders by time in milliseconds, then by file name, matched line and search string; for
     * example, two events at the same millisecond in a.log and b.log put a.log first.
     */
    public int compareTo(EventMapEntity o) {
        return key.compareTo(o.key);
    }

    public boolean equals(Object o) {
        return o instanceof EventMapEntity && key.equals(((EventMapEntity) o).key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
