// Stand-in for the embedded key-value store's (com.sleepycat.persist) PrimaryIndex: the entities
// of one class by primary key (the field marked @PrimaryKey), kept in one file. Every write
// rewrites the file under a file lock, and every read first reloads the file if another process
// changed it, so the daemon and the command-line tools share one store.
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.TreeMap;
import java.util.function.Supplier;

public class PrimaryIndex<K, E> {
    private final File file;
    private final Field keyField;
    private TreeMap<K, E> map = new TreeMap<>();
    private String loadedStamp = "";

    PrimaryIndex(File file, Class<E> entityClass) {
        this.file = file;
        Field key = null;
        for (Class<?> c = entityClass; c != null && key == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    key = f;
                }
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("No @PrimaryKey field in " + entityClass.getName());
        }
        key.setAccessible(true);
        this.keyField = key;
    }

    public synchronized E get(K key) {
        return locked(false, () -> map.get(key));
    }

    /** Inserts or replaces the entity under its key; returns the one it replaced, or null. */
    @SuppressWarnings("unchecked")
    public synchronized E put(E entity) {
        try {
            K key = (K) keyField.get(entity);
            return locked(true, () -> map.put(key, entity));
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Cannot read key of " + entity, e);
        }
    }

    /** Returns false when nothing was stored under the key. */
    public synchronized boolean delete(K key) {
        return locked(true, () -> map.remove(key) != null);
    }

    /** As delete(key): each write of the stand-in is stored when it is made (see Transaction). */
    public boolean delete(Transaction txn, K key) {
        return delete(key);
    }

    public EntityCursor<E> entities() {
        return entities(null, null);
    }

    public synchronized EntityCursor<E> entities(Transaction txn, CursorConfig config) {
        return locked(false, () -> new EntityCursor<E>(map.values()));
    }

    private <T> T locked(boolean write, Supplier<T> action) {
        File lockFile = new File(file.getPath() + ".lck");
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
             FileLock lock = raf.getChannel().lock(0, Long.MAX_VALUE, !write)) {
            reload();
            T result = action.get();
            if (write) {
                save();
            }
            return result;
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Store file " + file + ": " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void reload() throws Exception {
        String stamp = stamp();
        if (stamp.equals(loadedStamp)) {
            return;
        }
        if (stamp.isEmpty()) {
            map = new TreeMap<>();
        } else {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                map = (TreeMap<K, E>) in.readObject();
            }
        }
        loadedStamp = stamp;
    }

    private void save() throws Exception {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(map);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        loadedStamp = stamp();
    }

    /** Each save moves a new file into place, so the file's identity tells whether it changed. */
    private String stamp() throws Exception {
        if (!file.exists()) {
            return "";
        }
        BasicFileAttributes a = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        return a.fileKey() + "/" + a.lastModifiedTime() + "/" + a.size();
    }
}
