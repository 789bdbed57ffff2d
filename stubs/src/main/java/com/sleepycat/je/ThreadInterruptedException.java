// Stand-in for the embedded key-value store's (com.sleepycat.je) ThreadInterruptedException:
// thrown when a thread is interrupted inside a store operation.
package com.sleepycat.je;

public class ThreadInterruptedException extends DatabaseException {
    public ThreadInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
