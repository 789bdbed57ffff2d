// Stand-in for the embedded key-value store's (com.sleepycat.je) DatabaseException.
package com.sleepycat.je;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
