package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomString;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Serves one connection of the NonRootConnectionAcceptor: the session exchange of
 * CommandLine.validateSession, then the request as MessageHandler answers it.
 * 1. The client names its user: ~~~~~~reqUser=<user>~~~~~~
 * 2. The daemon creates DATA_DIR/.<user>/<id>_session.lk and answers sessionid=<id>; the client,
 *    running as that user, checks the file and deletes it.
 * 3. The client names its user again, sends each line of its public key file encrypted with that
 *    key, ------finished_keyfile------, then the request.
 * The request is served when the lock file is gone, each line decrypts with the private key the
 * daemon made for the user to the same line of its public key file, and
 * TFAAccessManager.checkUserAccess allows the user; otherwise the reply is LOGINFAILED.
 */
public class NonRootMessageHandler extends MessageHandler {
    private static final String REQ_PREFIX = "~~~~~~reqUser=";
    private static final String REQ_SUFFIX = "~~~~~~";
    private static final String KEYS_END = "------finished_keyfile------";

    public NonRootMessageHandler(Socket socket) {
        super(socket);
    }

    public void run() {
        File lock = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String user = userOf(in.readLine());
            String sessionId = new RandomString(16).nextString();
            boolean created = false;
            if (user != null) {
                File dir = new File(Properties.dataDir, "." + Properties.getEscapedUserName(user));
                lock = new File(dir, sessionId + "_session.lk");
                created = dir.isDirectory() && lock.createNewFile();
            }
            out.println("sessionid=" + sessionId);
            String line = in.readLine();
            List<String> keyLines = null;
            String again = userOf(line);
            if (again != null) {
                keyLines = new ArrayList<String>();
                while ((line = in.readLine()) != null && !line.equals(KEYS_END)) {
                    keyLines.add(line);
                }
                line = in.readLine();
            }
            if (line == null) {
                return;
            }
            String failure = user == null || !user.equals(again) ? "Invalid session request"
                    : !created || lock.exists() ? "Session of user '" + user + "' not validated"
                    : !keysMatch(user, keyLines) ? "Keys of user '" + user + "' do not match"
                    : !TFAAccessManager.checkUserAccess(user) ? "User '" + user + "' has no access to TFA"
                    : null;
            if (failure != null) {
                TFACLogger.logger.error("NonRootMessageHandler : " + failure);
                out.println("LOGINFAILED : " + failure);
                return;
            }
            handle(line.trim(), out, user);
        } catch (IOException e) {
            TFACLogger.logger.error("NonRootMessageHandler : Exception while serving a request : " + e.getMessage());
        } finally {
            if (lock != null) {
                lock.delete();
            }
        }
    }

    private static String userOf(String line) {
        if (line == null || !line.startsWith(REQ_PREFIX) || !line.endsWith(REQ_SUFFIX)
                || line.length() <= REQ_PREFIX.length() + REQ_SUFFIX.length()) {
            return null;
        }
        return line.substring(REQ_PREFIX.length(), line.length() - REQ_SUFFIX.length());
    }

    private static boolean keysMatch(String user, List<String> keyLines) {
        String keyFile = Properties.internalDir + File.separator + ".root" + File.separator
                + Properties.getEscapedUserName(user) + "_mykey.rsa";
        try {
            List<String> pub = Files.readAllLines(Paths.get(keyFile + ".pub"));
            if (pub.size() != keyLines.size()) {
                return false;
            }
            for (int i = 0; i < pub.size(); i++) {
                if (!EncryptionUtil.decrypt(keyLines.get(i), keyFile).equals(pub.get(i))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            TFACLogger.logger.error("NonRootMessageHandler : Cannot check keys of user " + user + " : " + e.getMessage());
            return false;
        }
    }
}
