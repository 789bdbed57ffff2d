// Stand-in for the embedded key-value store's (com.sleepycat.persist) EntityCursor: walks the
// entities of an index in key order as they were when the cursor was opened.
package com.sleepycat.persist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EntityCursor<V> implements Iterable<V>, AutoCloseable {
    private final List<V> values;
    private boolean open = true;

    EntityCursor(Collection<V> values) {
        this.values = new ArrayList<>(values);
    }

    public Iterator<V> iterator() {
        if (!open) {
            throw new IllegalStateException("Cursor is closed");
        }
        return values.iterator();
    }

    public void close() {
        open = false;
    }
}
