// Stand-in for the embedded key-value store's (com.sleepycat.je) Environment: a directory that
// holds the stores' files.
package com.sleepycat.je;

import java.io.File;

public class Environment {
    private final File home;

    public Environment(File home, EnvironmentConfig config) {
        if (!home.isDirectory() && !(config != null && config.allowCreate && home.mkdirs())) {
            throw new DatabaseException("Environment home not found: " + home, null);
        }
        this.home = home;
    }

    public File getHome() {
        return home;
    }

    /** Writes of the stand-in reach the files at once; a transaction only marks a unit of work. */
    public Transaction beginTransaction(Transaction parent, Object config) {
        return new Transaction();
    }

    public void close() {
    }
}
