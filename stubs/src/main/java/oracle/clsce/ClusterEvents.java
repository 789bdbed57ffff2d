// Stand-in for the cluster event service's client API (oracle.clsce): a subscription to the
// cluster's events.
package oracle.clsce;

public interface ClusterEvents {
    void subscribe(String filter, EventHandler handler, int options) throws ClusterEventsException;

    /** Delivers at most one waiting event to the handler, waiting up to the given milliseconds. */
    void waitEvent(int millis);

    boolean isConnected();

    void unsubscribe();
}
