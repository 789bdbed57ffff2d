package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Serves one connection of the ConnectionAcceptor: reads one request line (hostsync: one line after
 * another), <senderHost>:<verb>[:arg...] or a bare verb, writes the reply lines and closes the socket.
 * A verb it does not know is answered with FAIL.
 */
public class MessageHandler implements Runnable {
    protected final Socket socket;

    public MessageHandler(SSLSocket socket) {
        this.socket = socket;
    }

    protected MessageHandler(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String request = in.readLine();
            // TFAHostManager.syncHosts sends its hostsync lines on one connection, each after the last reply
            while (request != null) {
                handle(request.trim(), out, null);
                request = request.contains(":hostsync:") ? in.readLine() : null;
            }
        } catch (IOException e) {
            TFACLogger.logger.error("MessageHandler : Exception while serving a request : " + e.getMessage());
        }
    }

    /**
     * Answers one request. user is the OS user of a client of the NonRootConnectionAcceptor, or
     * null for the daemon owner and the other nodes over TLS.
     */
    protected void handle(String request, PrintWriter out, String user) {
        String[] parts = request.split(":", -1);
        String sender = parts.length > 1 ? parts[0].trim() : null;
        String verb = (parts.length > 1 ? parts[1] : parts[0]).trim();
        String[] args = parts.length > 2 ? Arrays.copyOfRange(parts, 2, parts.length) : new String[0];
        TFACLogger.logger.debug("MessageHandler : request " + verb + " from " + (sender == null ? "client" : sender)
                + (user == null ? "" : " user " + user) + " args " + Arrays.asList(args));
        switch (verb) {
            case "checkTFAMain":
                out.println("CheckOK");
                break;
            case "checkTFAStatus":
                checkTFAStatus(sender, out);
                break;
            case "listTFAUsers":
            case "addTFAUser":
            case "removeTFAUser":
            case "blockTFAUser":
            case "unblockTFAUser":
            case "promoteTFAUserAccess":
            case "demoteTFAUserAccess":
            case "resetTFAUsers":
            case "removeAllTFAUsers":
            case "checkUserAccessOnRemote":
            case "checktfaaccess":
                TFAAccessManager.processRequest(verb, sender, args, out, user);
                break;
            case "printhosts":
            case "hostsync":
            case "removehost":
            case "updatehost":
            case "checkremovedhost":
            case "printmaster":
            case "setmaster":
            case "getMergedCollection":
            case "setMergedCollection":
            case "resetMasterNodeMCVariables":
            case "getComponentsForMC":
                cluster(verb, sender, args, out);
                break;
            case "printbuildversion":
            case "stopSecureTFAThread":
            case "zipreadyfortransferusingtag":
            case "restartNode":
                SecureTFA.handleRequest(verb, args, out);
                break;
            case "registerExaDom0":
                ExadataVMChecker.registerExaDom0(sender);
                break;
            default:
                TFACLogger.logger.error("MessageHandler : unknown request " + request);
                out.println("FAIL");
        }
    }

    /**
     * One line for this node, CheckOK!<host>!<pid of TFAMain>; a request from this node itself also
     * gets a line for each other node (Utilities.checkTFAMainInAllNodes). Then DONE.
     */
    private void checkTFAStatus(String sender, PrintWriter out) {
        String host = new Host().getHostname().trim();
        out.println("CheckOK!" + host + "!" + Utilities.getPidOfTFAMain());
        if (sender == null || sender.equalsIgnoreCase(host)) {
            Utilities.checkTFAMainInAllNodes(out);
        }
        out.println("DONE");
    }

    /**
     * The requests between the nodes of a cluster: hosts (TFAHostManager), the master node and the
     * merged collection (Global).
     */
    private void cluster(String verb, String sender, String[] args, PrintWriter out) {
        String arg = args.length > 0 ? args[0].trim() : null;
        switch (verb) {
            case "printhosts":
                for (String h : TFAHost.getHostsInTFA()) {
                    out.println("Host Name : " + h);
                }
                break;
            case "hostsync":
                TFAHostManager.addHostOnly(arg + ":" + args[1].trim(), "blah", "blah", "/blah");
                out.println("SUCCESS");
                return;
            case "removehost":
                out.println(TFAHostManager.removeHost(arg, sender));
                return;
            case "updatehost":
                out.println(TFAHostManager.updateHost());
                return;
            case "checkremovedhost":
                if (TFAHostManager.isRemoteNodeRemovedFromTFA(arg)) {
                    out.println("REMOVED");
                }
                break;
            case "printmaster":
                if (Global.master_node != null) {
                    out.println("Master Node : " + Global.master_node);
                }
                break;
            case "setmaster":
                Global.master_node = arg;
                break;
            case "getMergedCollection":
            case "setMergedCollection":
                out.println(arg != null ? Global.getMergedCollection(sender, arg)
                        : Global.MCInitiatingNode == null ? "NULL" : Global.MCInitiatingNode + ":" + Global.MCCollectionID);
                break;
            case "resetMasterNodeMCVariables":
                Global.resetMergedCollectionVariables(arg);
                break;
            case "getComponentsForMC":
                out.println(componentsForMC(arg));
                break;
        }
        out.println("DONE");
    }

    /**
     * The components of this node's events of the merged collection (the component of each
     * event's file and its extra components), comma-separated, or NULL; the initiating node that
     * asks collects them, so they are no longer this node's to collect.
     */
    private static String componentsForMC(String collectionId) {
        Set<String> components = new LinkedHashSet<String>();
        List<EventMapEntity> events = Global.localEventsForMC.get(collectionId);
        for (int i = 0; events != null && i < events.size(); i++) {
            EventMapEntity e = events.get(i);
            FileEntity file = e.getFileName() == null ? null : new FileEntityDA().pIdx.get(e.getFileName());
            if (file != null && file.getComponent() != null) {
                components.add(file.getComponent());
            }
            if (e.getExtraComponents() != null) {
                components.addAll(e.getExtraComponents());
            }
        }
        Global.MCComponentsNotCollected = false;
        return components.isEmpty() ? "NULL" : String.join(",", components);
    }
}
