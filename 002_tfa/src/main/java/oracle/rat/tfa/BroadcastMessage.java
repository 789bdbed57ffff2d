/*
 * Delivers a request line to peer TFA hosts over TLS sockets built from the configured trust
 * store, without reading any reply. The message is fixed at construction, setSendToNode narrows a
 * later broadcast to one host, and broadcast walks the current host list, opening one connection
 * per target.
 */
package oracle.rat.tfa;

import java.io.PrintWriter;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/** Sends one request line to every other TFA host, or only to the node set with setSendToNode. */
public class BroadcastMessage {
    private final String message;
    /**
     * Null targets every host except the local one; a set name is matched case-insensitively
     * against trimmed host names.
     */
    private String sendToNode = null;

    public BroadcastMessage(String message) {
        this.message = message;
    }

    public void setSendToNode(String node) {
        this.sendToNode = node;
    }

    /** Hosts that cannot be reached are logged and skipped; no reply is read. */
    public void broadcast() {
        String local = new Host().getHostname().trim();
        List<String> hosts = TFAHost.getHostsInTFA();
        for (String host : hosts) {
            // For example, with sendToNode "node2", only a listed host such as " NODE2 " is
            // contacted, and the local host is skipped even if it is the one named.
            if (host.trim().equalsIgnoreCase(local) || (sendToNode != null && !host.trim().equalsIgnoreCase(sendToNode))) {
                continue;
            }
            SSLSocket s = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(),
                    Properties.trustStore, Properties.trustStorePassword);
            if (s == null) {
                TFACLogger.logger.error("BroadcastMessage : Cannot reach " + host);
                continue;
            }
            // Auto-flush makes println send the line at once, and closing both resources ends the
            // connection without waiting for an answer.
            try (SSLSocket socket = s; PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                out.println(message);
            } catch (Exception e) {
                TFACLogger.logger.error("BroadcastMessage : Sending to " + host + " failed : " + e.getMessage());
            }
        }
    }
}
