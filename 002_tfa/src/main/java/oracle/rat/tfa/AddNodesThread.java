/*
 * Reads the setup properties file on each call and turns its NODE_NAMES value into a set of node
 * names that keeps file order and holds no repeats.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.rat.tfa.util.Properties;

/** Membership of the cluster this node belongs to. */
public class AddNodesThread {
    /** The nodes that tfa_setup.txt names in NODE_NAMES (comma-separated). */
    public Set<String> getClusterNodes() throws IOException {
        java.util.Properties setup = new java.util.Properties();
        // The stream closes even if load fails; a missing or unreadable file reaches the caller as
        // IOException.
        try (InputStream in = new FileInputStream(new File(Properties.tfaPropertiesFile))) {
            setup.load(in);
        }
        Set<String> nodes = new LinkedHashSet<String>();
        // A missing key becomes an empty string, and blank entries such as the middle one in
        // "a,,b" are dropped, so the result can be empty but never holds blanks.
        for (String n : setup.getProperty("NODE_NAMES", "").split(",")) {
            if (n.trim().length() > 0) {
                nodes.add(n.trim());
            }
        }
        return nodes;
    }
}
