package oracle.rat.tfa.handlers;

import java.util.Map;

/** Handles the cluster's resource events (the cluster-event job builds it). */
public class CrsResource {
    public static void eventHandler(String type, Map properties, Map data, String operation) {
        throw new UnsupportedOperationException("Handling " + type + " " + operation + " is not built yet");
    }
}
