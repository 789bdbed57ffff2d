// Stand-in for the cluster event service's native client (oracle.clsce.impl). Events come from a
// spool directory (system property oracle.clsce.dir, default <tmp>/clsce) where a test or a
// person writes one file per event, *.evt in java.util.Properties form:
//   type=CHA_INCIDENT_STATE_CHANGE
//   property.<name>=<value>   (the event's properties)
//   data.<name>=<value>       (the event's data)
// Files are delivered in name order and deleted once delivered.
package oracle.clsce.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;

public class ClusterEventsNative implements ClusterEvents {
    private final File dir = new File(System.getProperty("oracle.clsce.dir",
            System.getProperty("java.io.tmpdir") + File.separator + "clsce"));
    private EventHandler handler;

    public ClusterEventsNative(int options) {
    }

    public void subscribe(String filter, EventHandler handler, int options) throws ClusterEventsException {
        if (!dir.isDirectory()) {
            throw new ClusterEventsException("Cluster event service not reachable: " + dir);
        }
        this.handler = handler;
    }

    public void waitEvent(int millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            File[] files = dir.listFiles((d, n) -> n.endsWith(".evt"));
            if (handler != null && files != null && files.length > 0) {
                Arrays.sort(files);
                deliver(files[0]);
                return;
            }
            try {
                Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private void deliver(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            return;
        } finally {
            f.delete();
        }
        Map<String, String> props = new HashMap<>();
        Map<String, String> data = new HashMap<>();
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("property.")) {
                props.put(k.substring(9), p.getProperty(k));
            } else if (k.startsWith("data.")) {
                data.put(k.substring(5), p.getProperty(k));
            }
        }
        handler.handleEvent(new Event(p.getProperty("type", ""), props, data), 0);
    }

    public boolean isConnected() {
        return handler != null && dir.isDirectory();
    }

    public void unsubscribe() {
        handler = null;
    }
}
