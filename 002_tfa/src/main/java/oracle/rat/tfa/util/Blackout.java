package oracle.rat.tfa.util;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.EventMapEntity;

/** Blackouts stop automatic collections: Global.blackout maps an event name, or "all", to the end of its blackout. */
public class Blackout {
    public static int size = 0;

    public static void setSize() {
        size = Global.blackout.size();
    }

    /** True when a blackout for the event's name or for all events lasts past the event's time. */
    public static boolean isValidBlackout(EventMapEntity event) {
        for (String name : new String[] { event.getEventName(), "all" }) {
            Date end = Global.blackout.get(name);
            if (end != null && end.after(event.getTimestamp())) {
                return true;
            }
        }
        return false;
    }
}
