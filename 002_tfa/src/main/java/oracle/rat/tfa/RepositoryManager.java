/*
 * Resolves where collections are stored, through a single instance created when the class loads.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.Properties;

/** The repository of collections: the config key repositoryDir, else DATA_DIR/repository. */
public class RepositoryManager {
    private static final RepositoryManager instance = new RepositoryManager();

    public static RepositoryManager getInstance() {
        return instance;
    }

    public String getDirectory() {
        // The config value is looked up on each call, not cached in this instance.
        String dir = Properties.getConfigValue("repositoryDir");
        return dir != null ? dir : Properties.dataDir + File.separator + "repository";
    }
}
