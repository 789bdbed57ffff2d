// Stand-in for the cluster event service's (oracle.clsce) ClusterEventsException.
package oracle.clsce;

public class ClusterEventsException extends Exception {
    public ClusterEventsException(String message) {
        super(message);
    }
}
