/*
 * Saves and loads one Java-serialised object per name as a file in the app's files directory. save
 * and load are synchronized on the store, so on one instance a load never overlaps a save. A
 * failed save is logged and does not reach the caller; a failed load returns null.
 */
package com.here.android.mpa.internal;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialises objects into the application's files directory, one file per name.
 */
public class PersistentStore {
    private final File directory;

    public PersistentStore(Context context) {
        // The directory is fixed when the store is created.
        this.directory = context.getFilesDir();
    }

    public synchronized void save(Object object, String name) {
        ObjectOutputStream out = null;
        try {
            // An existing file of the same name is overwritten. The object must be Serializable,
            // or the write throws an IOException, which is logged here.
            out = new ObjectOutputStream(new FileOutputStream(new File(directory, name)));
            out.writeObject(object);
        } catch (IOException e) {
            Logger.e(PersistentStore.class.getName(), "could not save " + name + ": " + e.getMessage());
        } finally {
            // out is still null when the file could not be opened.
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Null when nothing was saved under the name or it cannot be read.
     */
    public synchronized Object load(String name) {
        File file = new File(directory, name);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Unreadable, truncated or unknown-class data gives null, the same as a missing file.
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
