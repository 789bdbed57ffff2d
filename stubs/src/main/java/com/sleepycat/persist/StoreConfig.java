// Stand-in for the embedded key-value store's (com.sleepycat.persist) StoreConfig.
package com.sleepycat.persist;

public class StoreConfig {
    boolean allowCreate;

    public StoreConfig setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
        return this;
    }
}
