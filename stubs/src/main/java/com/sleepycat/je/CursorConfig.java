// Stand-in for the embedded key-value store's (com.sleepycat.je) CursorConfig. Cursors of the
// stand-in read a snapshot, so they never wait on writers whatever the setting.
package com.sleepycat.je;

public class CursorConfig {
    public void setReadUncommitted(boolean readUncommitted) {
        // nothing to set: see above
    }
}
