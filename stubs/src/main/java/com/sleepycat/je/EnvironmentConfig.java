// Stand-in for the embedded key-value store's (com.sleepycat.je) EnvironmentConfig.
package com.sleepycat.je;

public class EnvironmentConfig {
    boolean allowCreate;

    public EnvironmentConfig setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
        return this;
    }
}
