package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Serves one connection of the ConnectionAcceptor: reads one request line,
 * <senderHost>:<verb>[:arg...] or a bare verb, writes the reply lines and closes the socket.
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
            if (request != null) {
                handle(request.trim(), out, null);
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
}
