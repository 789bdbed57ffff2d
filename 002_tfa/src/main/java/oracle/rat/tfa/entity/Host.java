package oracle.rat.tfa.entity;

import java.net.InetAddress;

/**
 * The node this process is. The system property tfa.hostname names it, so several nodes can run
 * on one machine; without it the machine's own host name is used.
 */
public class Host {
    public String getHostname() {
        String name = System.getProperty("tfa.hostname");
        if (name != null && name.trim().length() > 0) {
            return name.trim();
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
