/*
 * Opens a Berkeley DB JE environment and an entity store named TFAStore under dataDir/bdb on the
 * first getInstance call, creating them if absent, and shares that one instance until close. close
 * shuts the store before its environment and clears the instance, so the next getInstance reopens
 * it.
 */
package oracle.rat.tfa.singletons;

import java.io.File;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/** The repository of entities: the store in DATA_DIR/bdb, opened on first use. */
public class DbManager {
    private static DbManager instance = null;
    private final Environment environment;
    private final EntityStore entityStore;

    private DbManager(File dir) {
        environment = new Environment(dir, new EnvironmentConfig().setAllowCreate(true));
        entityStore = new EntityStore(environment, "TFAStore", new StoreConfig().setAllowCreate(true));
        TFACLogger.logger.info("Repository opened in " + dir);
    }

    public static synchronized DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager(new File(Properties.dataDir, "bdb"));
        }
        return instance;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** The entities of a class keyed by a string. */
    public <T> PrimaryIndex<String, T> getAllEntities(Class<T> entityClass) {
        // Serves only entities whose primary key is a String; EventMapEntity, keyed by
        // EventMapKey, goes through getEntityStore instead.
        return entityStore.getPrimaryIndex(String.class, entityClass);
    }

    public DbGet getDbGet() {
        return new DbGet();
    }

    public static synchronized void close() {
        if (instance != null) {
            // The store is closed first because it runs inside the environment.
            instance.entityStore.close();
            instance.environment.close();
            instance = null;
        }
    }
}
