// Stand-in for the embedded key-value store's (com.sleepycat.persist) EntityStore: one file per
// entity class under the environment's directory, named <store>-<entity class>.db.
package com.sleepycat.persist;

import com.sleepycat.je.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EntityStore {
    private final Environment env;
    private final String name;
    private final Map<Class<?>, PrimaryIndex<?, ?>> indexes = new HashMap<>();

    public EntityStore(Environment env, String name, StoreConfig config) {
        this.env = env;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public synchronized <K, E> PrimaryIndex<K, E> getPrimaryIndex(Class<K> keyClass, Class<E> entityClass) {
        return (PrimaryIndex<K, E>) indexes.computeIfAbsent(entityClass, c -> new PrimaryIndex<K, E>(
                new File(env.getHome(), name + "-" + c.getName() + ".db"), entityClass));
    }

    public void close() {
    }
}
