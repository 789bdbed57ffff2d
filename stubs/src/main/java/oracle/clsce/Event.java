// Stand-in for the cluster event service's (oracle.clsce) Event: a type, its properties and its
// data, each a map of names to string values.
package oracle.clsce;

import java.util.Map;

public class Event {
    private final String type;
    private final Map<String, String> properties;
    private final Map<String, String> data;

    public Event(String type, Map<String, String> properties, Map<String, String> data) {
        this.type = type;
        this.properties = properties;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Map getPropertyMap() {
        return properties;
    }

    public Map getDataMap() {
        return data;
    }
}
