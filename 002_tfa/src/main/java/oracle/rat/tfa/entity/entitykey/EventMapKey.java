package oracle.rat.tfa.entity.entitykey;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/** Key of an EventMapEntity: when, in which file, the matched line and the search string. */
public class EventMapKey implements Comparable<EventMapKey>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Date timestamp;
    private final String fileName;
    private final String str;
    private final String searchString;

    public EventMapKey(Date timestamp, String fileName, String str, String searchString) {
        this.timestamp = timestamp;
        this.fileName = fileName;
        this.str = str;
        this.searchString = searchString;
    }

    private String rest() {
        return fileName + "\u0000" + str + "\u0000" + searchString;
    }

    public int compareTo(EventMapKey o) {
        int c = Long.compare(timestamp.getTime(), o.timestamp.getTime());
        return c != 0 ? c : rest().compareTo(o.rest());
    }

    public boolean equals(Object o) {
        return o instanceof EventMapKey && compareTo((EventMapKey) o) == 0;
    }

    public int hashCode() {
        return Objects.hash(timestamp.getTime(), rest());
    }
}
