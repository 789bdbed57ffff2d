// Stand-in for the embedded key-value store's (com.sleepycat.je) Transaction. Each write of the
// stand-in is stored when it is made, so commit and abort only end the unit of work.
package com.sleepycat.je;

public class Transaction {
    public void commit() {
    }

    public void abort() {
    }
}
