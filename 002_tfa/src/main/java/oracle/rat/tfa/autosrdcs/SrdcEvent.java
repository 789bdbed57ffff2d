package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.entity.EventMapEntity;

/**
 * A critical event that starts an SRDC collection, with the metadata of every event folded into
 * it. Two are equal when their events have the same name, so a set per database holds one per
 * event name.
 */
public class SrdcEvent {
    private final EventMapEntity event;
    private final List<Map<String, Object>> metadata = new ArrayList<Map<String, Object>>();

    public SrdcEvent(EventMapEntity event) {
        this.event = event;
        addMetadata(event);
    }

    public EventMapEntity getEvent() {
        return event;
    }

    /** Records searchString, timestamp, fileName and str of the event. */
    public void addMetadata(EventMapEntity e) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("searchString", e.getSearchString());
        m.put("timestamp", e.getTimestamp());
        m.put("fileName", e.getFileName());
        m.put("str", e.getStr());
        metadata.add(m);
    }

    public List<Map<String, Object>> getMetadata() {
        return metadata;
    }

    public boolean equals(Object o) {
        return o instanceof SrdcEvent && event.getEventName().equals(((SrdcEvent) o).event.getEventName());
    }

    public int hashCode() {
        return event.getEventName().hashCode();
    }
}
