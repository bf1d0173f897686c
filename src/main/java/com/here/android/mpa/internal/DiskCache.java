package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton cache of byte blobs stored as files in the "TrafficPilot" app directory. The index of
 * CacheEntry objects is kept in a Hashtable and saved through PersistentStore under indexName.
 */
public class DiskCache extends BaseCache {

    // instance variables
    private static volatile DiskCache instance = null;
    private boolean enabled = false;
    private PersistentStore storage;
    private Hashtable<String, CacheEntry> entries;
    private File cacheDir;
    // -- index file
    private String indexName;
    // -- max storage
    private int maxSize;  // in bytes
    private int trimSize;  // when trimming files, trim down to this
    /**
     * Sum of the sizes recorded in the index, not measured on disk. recalcTotalSize rebuilds it
     * from the entries.
     */
    private int totalSize;
    /**
     * Starts at construction uptime, so the first write after start may trim at once. uptimeMillis
     * is not affected by wall-clock changes.
     */
    private long nextTrimTime = SystemClock.uptimeMillis();

    // async task
    private ExecutorService executor;

    // log tag
    private static final String logTag = DiskCache.class.getName();

    /**
     * Double-checked locking depends on instance being volatile, so other threads never see a
     * half-built cache. Only the first caller's context is ever used.
     */
    public static DiskCache getInstance(Context context) {
        if (instance == null) {
            synchronized (DiskCache.class) {
                if (instance == null) {
                    instance = new DiskCache(context);
                }
            }
        }

        return instance;
    }

    /**
     * Base constructor is private
     *
     * @param context The Android context
     */
    private DiskCache(Context context) {

        // 32 * 1024 * 1024 = 33554432 bytes. The trim target below is 0.75 of that, 25165824
        // bytes.
        maxSize = 32 * 1024 * 1024; // 32MB
        // Trim size, when limit reached, trim back to this size
        trimSize = (int) (maxSize * 0.75F);

        // load cache directory
        cacheDir = context.getDir("TrafficPilot", Context.MODE_PRIVATE);

        // Must exist before restore(), which loads the index from it.
        storage = new PersistentStore(context);

        if (!(cacheDir.exists() && cacheDir.isDirectory())) {
            if (!cacheDir.mkdir()) {
                // a failure to create the directory is ignored here
            }
        }

        // load index
        indexName = "mapIndex";

        // setup our task-executor
        executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            // Gives the two workers the names disk-cache-pool-1 and disk-cache-pool-2.
            AtomicInteger counter = new AtomicInteger(1);
            
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("disk-cache-pool-" + counter.getAndIncrement());
                return thread;
            }
        });

        // restore index and clean up stale files
        restore();
        // Runs after restore(), so totalSize counts only entries that survived cleanup.
        recalcTotalSize();
    }

    /**
     * Puts data into the DiskCache and indexes by filename
     *
     * @param data
     * @param fileName
     * @param expireDate
     * @return always true
     */
    public boolean put(byte[] data, String fileName, Date expireDate) {
        // launch a task to put data
        ByteArrayOutputStream stream = new ByteArrayOutputStream(data.length);
        // Copies data into a private buffer, so the caller may change its array after put returns.
        // Null data throws NullPointerException earlier, at data.length.
        try {
            stream.write(data);
            stream.close();
        } catch (IOException e) {
            // not thrown by an in-memory stream
        }

        // The file is written later on the pool, so contains() can still be false right after put
        // returns.
        executor.execute(new WriteTask(stream, fileName, expireDate));

        // Returned even when the write later fails or is skipped because the cache is full.
        return true;
    }

    private class WriteTask implements Runnable {
        ByteArrayOutputStream data;
        String fileName;
        Date date;
        private long totalWriteTime;
        private long totalElapsedTime;
        private int writeCount;

        public WriteTask(ByteArrayOutputStream data, String fileName, Date date) {
            this.data = data;
            this.fileName = fileName;
            this.date = date;
        }

        @Override
        public void run() {
            // Trimming runs before the size check so a full cache can make room. It runs at most
            // once a minute, so writes in between are dropped while the cache is full.
            trimIfNeeded();
            // add data to cache
            DataOutputStream out = null;
            FileOutputStream fos = null;
            Date startTime = null;
            Date stopTime = null;
            Date writeStopTime = new Date();

            startTime = new Date();
            CacheEntry entry = new CacheEntry();

            // Only the size before the write is checked, so one large write can push totalSize
            // past maxSize.
            if (totalSize < maxSize) {
                entry.setFileName(fileName);
                entry.setSize(data.size());
                entry.setExpiryDate(date);
                entry.setLastAccessDate(new Date());

                // Account for overwriting file
                CacheEntry oldEntry = entries.get(fileName);
                // On overwrite the old size is subtracted first, so the same name is never counted
                // twice.
                if (oldEntry != null) {
                    totalSize -= oldEntry.getSize();
                }

                // save data to disk
                boolean written = false;
                try {
                    File file = new File(cacheDir, fileName);
                    // FileOutputStream truncates an existing file of the same name.
                    fos = new FileOutputStream(file);
                    out = new DataOutputStream(fos);
                    out.write(data.toByteArray());
                    written = true;

                    writeStopTime = new Date();

                } catch (IOException e) {
                    Log.e(getClass().getName(),
                            "DiskCache addContent could not write data to disk for filename ="
                                    + fileName);
                } catch (Exception ex) {
                    Log.e(getClass().getName(),
                            "DiskCache addContent could not write data to disk for filename ="
                                    + fileName);
                } finally {
                    // close all streams
                    try {
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                        if (fos != null) {
                            fos.close();
                            fos = null;
                        }
                    } catch (IOException e) {
                        Log.e(getClass().getName(),
                                "IOException : While closing stream. | " + e.getMessage());
                    }
                }

                // add cache entry to index; a failed write leaves no entry, as its file is gone
                // or cut short
                if (written) {
                    entries.put(fileName, entry);
                    totalSize += entry.getSize();
                } else {
                    entries.remove(fileName);
                }

                // The index is persisted after every write.
                saveIndex();

                stopTime = new Date();
                this.totalWriteTime += (writeStopTime.getTime() - startTime.getTime());
                this.totalElapsedTime += (stopTime.getTime() - startTime.getTime());
                this.writeCount++;
            }
            // Releases the buffer once the task has run.
            data = null;
            fileName = null;
            date = null;
        }
    }

    /**
     * Determines whether we have the data for a given key
     *
     * @param key
     * @return whether we have data for the given key
     */
    public boolean contains(String key) {
        // Checks only the in-memory index. It does not check the file on disk or the expiry.
        return entries.get(key) != null;
    }

    /**
     * Asynchronously loads data from disk
     *
     * @param request
     *            The request describing the bitmap to load
     * @param onSuccess
     *            To be called on success
     * @param onFail
     *            To be called on failure
     */
    public LoadBitmapTask loadBitmapAsync(BitmapRequest request, Runnable onSuccess, Runnable onFail) {
        LoadBitmapTask task = new LoadBitmapTask(onSuccess, onFail);
        // Runs on the cache's own two-thread pool, so loads and writes queue behind each other.
        task.executeOnExecutor(executor, request);
        return task;
    }

    /**
     * A task that looks up a bitmap asynchronously
     */
    public class LoadBitmapTask extends AsyncTask<BitmapRequest, Void, Bitmap> {
        private BitmapRequest request;
        private Runnable onSuccess;
        private Runnable onFailure;

        public LoadBitmapTask(Runnable onSuccess, Runnable onFailure) {
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        protected Bitmap doInBackground(BitmapRequest... requests) {
            return loadInBackground(requests);
        }

        protected void onPostExecute(Bitmap bitmap) {
            deliverResult(bitmap);
        }

        protected Bitmap loadInBackground(BitmapRequest... requests) {
            if (isCancelled()) {
                return null;
            }
            // Only the first request is used.
            this.request = requests[0];
            return loadBitmap(this.request);
        }

        /**
         * Callbacks run only if the task was not cancelled. The request is detached from this task
         * in every case.
         */
        protected void deliverResult(Bitmap bitmap) {
            if (!isCancelled()) {
                if (bitmap != null) {
                    Date expiry = instance.getExpiry(request.getCacheKey());
                    request.setExpiry(expiry);
                    request.setLoaded(true);
                    onSuccess.run();
                } else {
                    onFailure.run();
                }
            }
            request.setLoadTask(null);
            request = null;
        }
    }

    /**
     * Synchronous lookup. If the entry is missing, expired or unreadable, the bitmap already held
     * by the request is returned. Expired entries are not removed here.
     */
    public Bitmap loadBitmap(BitmapRequest request) {
        CacheEntry entry = entries.get(request.getCacheKey());
        if (entry != null) {
            Date now = new Date();
            if (entry.getExpiryDate().after(now)) { // valid
                // update last access date
                entry.setLastAccessDate(now);
                // check if the cached file exists
                FileInputStream fis = null;
                File file = new File(cacheDir, entry.getFileName());
                if (file.exists()) {
                    try {
                        fis = new FileInputStream(file);
                        // decodeStream returns null for data it cannot decode, which leads to
                        // onFailure in deliverResult.
                        Bitmap bm = BitmapFactory.decodeStream(fis);
                        request.setBitmap(bm);
                    } catch (IOException e) {
                        Log.e(getClass().getName(),
                                "IOException : While reading stream. | " + e.getMessage(), e);
                    } catch (Exception e) {
                        Log.e(getClass().getName(),
                                "Exception : While reading stream. | " + e.getMessage(), e);
                    } catch (Error e) {
                        Log.v(getClass().getName(), "Error in converting images", e);
                    } finally {
                        // close all streams
                        IoUtils.closeQuietly(fis);
                        fis = null;
                    }
                }
            }
        }

        return request.getBitmap();
    }

    /**
     * Returns null for an unknown key.
     */
    public Date getExpiry(String cacheKey) {
        Date result = null;
        CacheEntry entry = entries.get(cacheKey);
        if (entry != null) {
            result = entry.getExpiryDate();
        }
        return result;
    }

    /**
     * A null key, a null expiry or an unknown key is ignored. The new date is saved only with the
     * next saveIndex.
     */
    public void setExpiry(String cacheKey, Date expiry) {
        if (cacheKey != null && expiry != null) {
            CacheEntry entry = entries.get(cacheKey);
            if (entry != null) {
                entry.setExpiryDate(expiry);
            }
        }
    }

    /**
     * restore index and clean up stale files
     */
    private void restore() {
        // load index
        loadIndex();
        // cleanup unused files
        cleanupFiles();
    }

    /**
     * loads the index
     */
    @SuppressWarnings("unchecked")
    private void loadIndex() {
        entries = (Hashtable<String, CacheEntry>) storage.load(indexName);
        // No saved index yet: start empty.
        if (entries == null) {
            entries = new Hashtable<String, CacheEntry>();
        }
    }

    private void recalcTotalSize() {
        Enumeration<CacheEntry> e = entries.elements();
        totalSize = 0;
        while (e.hasMoreElements()) {
            CacheEntry entry = e.nextElement();
            totalSize += entry.getSize();
        }
    }

    /**
     * Saves the index
     */
    private synchronized void saveIndex() {
        storage.save(entries, indexName);
    }

    /**
     * Returns a list with the caches ordered by last access date ascending
     */
    private ArrayList<CacheEntry> getEntriesByDate() {
        ArrayList<CacheEntry> result = new ArrayList<CacheEntry>();
        Enumeration<CacheEntry> e = entries.elements();
        while (e.hasMoreElements()) {
            CacheEntry ce = e.nextElement();
            // sort into list
            int pos = 0;
            for (int i = 0; i < result.size(); i++) {
                CacheEntry cce = result.get(i);
                if (ce.getLastAccessDate().before(cce.getLastAccessDate())) {
                    pos = i;
                    break;
                }
                pos = result.size();
            }
            result.add(pos, ce);
        }
        return result;
    }

    /**
     * Deletes the CacheEntry
     * 
     * @return true if successful
     */
    private boolean deleteEntry(CacheEntry entry) {
        // If the file is missing or cannot be deleted, the entry stays indexed and totalSize is
        // unchanged. The caller saves the index.
        boolean result = false;
        File file = new File(cacheDir, entry.getFileName());
        if (file.exists()) {
            result = file.delete();
        }
        if (result) {
            totalSize -= entry.getSize();
            entries.remove(entry.getFileName());
        } else {
            Log.e(getClass().getName(),
                    "DiskCache deleteDataFromDisk: Was not able to delete file");
        }

        return result;
    }

    /**
     * Trim cache if necessary
     */
    private synchronized void trimIfNeeded() {
        // only trim once per interval
        long now = SystemClock.uptimeMillis();
        // Rate limit: at most one trim per minute.
        if (now < nextTrimTime) {
            return;
        }
        // next trim no earlier than one minute from now
        nextTrimTime = (long) (now + 60000F);

        // Expired entries go first, then the least recently accessed ones until totalSize is at
        // most trimSize, for example from 33554432 to at most 25165824 bytes.
        if (totalSize >= maxSize) {
            // at first we'll trim all out of date files
            int expired = evictExpired();
            int removed = 0;

            // order by last access date (ASC) and trim down to the trim size
            ArrayList<CacheEntry> orderedEntries = getEntriesByDate();
            // An entry whose delete fails is skipped, and the next-oldest one is tried.
            for (int i = 0; i < orderedEntries.size() && totalSize > trimSize; i++) {
                CacheEntry ce = orderedEntries.get(i);
                if (deleteEntry(ce)) {
                    removed++;
                }
            }

            // The index is rewritten only if something was removed.
            if (expired > 0 || removed > 0) {
                saveIndex();
            }
        }
    }

    /**
     * Evicts expired entries
     * 
     * @return number of entries removed
     */
    private int evictExpired() {
        Enumeration<CacheEntry> e = entries.elements();
        int result = 0;
        Date now = new Date();
        while (e.hasMoreElements()) {
            CacheEntry entry = e.nextElement();
            // Expiry is strict: an entry expiring exactly now is kept.
            if (entry.getExpiryDate().before(now)) {
                boolean deleted = deleteEntry(entry);
                if (deleted) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * called by constructor to clean up cache directory
     */
    private void cleanupFiles() {
        // clear everything if the index is empty or missing
        if (entries != null && entries.size() == 0) {
            clear();
            return;
        }
        if (entries == null) {
            clear();
            return;
        }

        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        // clean up files that are not in the index
        for (File file : files) {
            String filename = file.getName();
            boolean delete = entries.get(filename) == null;
            // The index file is not a cache entry but must survive.
            if (delete && !filename.equals(indexName)) {
                if (!file.delete()) {
                    Log.e(logTag, "failed to delete file index");
                }
            }
        }
        // clean up index where there are no cache files or the entries have expired
        int result = 0;

        Enumeration<CacheEntry> e = entries.elements();
        while (e.hasMoreElements()) {
            CacheEntry entry = e.nextElement();
            File checkFile = new File(cacheDir, entry.getFileName());
            boolean remove = false;

            // An expired file is deleted together with its entry. An entry whose file is gone is
            // dropped from the index.
            if (checkFile.exists()) {
                Date now = new Date();
                if (entry.getExpiryDate().before(now)) {
                    boolean deleted = deleteEntry(entry);
                    if (deleted) {
                        remove = true;
                    }
                }
            } else {
                remove = true;
                entries.remove(entry.getFileName());
            }
            if (remove) {
                result++;
            }
        }
        // persist the index if anything was removed above
        if (result > 0) {

            saveIndex();
        }
    }

    /**
     * Clears the cache, deletes all cached files and resets index
     */
    public void clear() {
        File[] files = cacheDir.listFiles();
        // listFiles returns null if the directory is missing or unreadable. Nothing is changed
        // then.
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean deleted = file.delete();
            if (!deleted) {
                Log.e(logTag, "failed to delete file index");
            }
        }
        entries.clear();
        recalcTotalSize();
    }

    /**
     * Retrieves whether this cache is enabled
     * 
     * @return whether the cache is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this cache is enabled
     * 
     * @param enabled
     *            whether to enable the cache
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
