// Stand-in for the cluster event service's (oracle.clsce) EventHandler: receives each event.
package oracle.clsce;

public interface EventHandler {
    void handleEvent(Event event, int flags);
}
