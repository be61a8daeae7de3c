/*
 * Saves a subclass's state in the app's private files directory with Java serialization and reads
 * it back. persist throttles writes with a per-instance clock kept in transient fields, serializes
 * a clone to a temporary file and then renames it over the target. recreate reads the file named
 * after the class it is given. Persistable does not override clone, so the copy is the shallow
 * Object.clone unless a subclass overrides it.
 */
package com.ralveto.type;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * State that outlives its process: a subclass is written with Java serialization to a private
 * file named after its class, and read back by recreate. persist is called often and writes at
 * most every PERSIST_INTERVAL milliseconds, unless forcePersist is set for an important change.
 */
public abstract class Persistable implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final long PERSIST_INTERVAL = 30 * 1000L;

    /** Set to have the next persist write at once. */
    public transient boolean forcePersist;

    /**
     * Zero at first, so the first persist after creation or deserialization always writes; being
     * transient, the clock restarts in each process.
     */
    private transient long lastPersistTime;

    /**
     * Writes a snapshot (a clone) of this object when forced or when the interval has passed. A
     * failed write is logged and tried again on the next call.
     */
    public void persist(Context context) {
        long now = System.currentTimeMillis();
        // Example: with lastPersistTime at 100000, a call at 120000 returns without writing and a
        // call at 130000 writes.
        if (!forcePersist && now - lastPersistTime < PERSIST_INTERVAL) {
            return;
        }
        File file = getFile(context, getClass());
        // The bytes go to a side file first, so a write that fails partway leaves the previously
        // saved file untouched for recreate.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            // Serializing a copy keeps later changes to this object's own fields out of the
            // stream; the copy is shallow, so the objects it refers to are still shared.
            Object snapshot = clone();
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                out.writeObject(snapshot);
            } finally {
                // Closing in finally releases the file even when writeObject throws; close also
                // flushes the buffer, so the rename happens only after every byte is written.
                out.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot rename " + tmp + " to " + file);
            }
            // Both are updated only on success, so after a failure a forced call stays forced and
            // an unforced call still measures from the last successful write.
            forcePersist = false;
            lastPersistTime = now;
        } catch (Exception e) {
            // Catching Exception means persist never throws to its caller; serialization and IO
            // errors all end up in this log line.
            Log.e("Persistable", "persist " + getClass().getName() + " failed", e);
        }
    }

    /** The object last persisted for clazz, or null when none is stored. */
    public static <T extends Persistable> T recreate(Context context, Class<T> clazz) throws Exception {
        // Unlike persist, failures here propagate: a missing file gives null, but a corrupt file,
        // an incompatible class or a stored object of another type throws.
        File file = getFile(context, clazz);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return clazz.cast(in.readObject());
        } finally {
            in.close();
        }
    }

    private static File getFile(Context context, Class<?> clazz) {
        // There is one file per class name, so two instances of the same subclass overwrite each
        // other's saved state, and renaming the class leaves the old file unread.
        return new File(context.getFilesDir(), clazz.getName() + ".ser");
    }
}
