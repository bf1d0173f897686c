/*
 * Handles one tile download: handleStream reads the body, decodes it, writes the raw bytes to the
 * disk cache and keeps the decoded bitmap. The cache key is the URL without its credentials. Each
 * instance is tracked weakly in a static set, so releaseAll can drop every bitmap still in memory
 * without keeping the requests alive.
 */
package com.here.android.mpa.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One map tile, loaded over the network or from the DiskCache.
 */
public class BitmapRequest extends NetworkRequest {
    /**
     * One week: 7 x 24 x 60 x 60 = 604800 seconds.
     */
    private static final long EXPIRY_SECONDS = 7 * 24 * 60 * 60;
    /**
     * Weak keys, so tracking does not keep requests from being collected; every access
     * synchronizes on the set itself.
     */
    private static final Set<BitmapRequest> live = Collections.newSetFromMap(new WeakHashMap<BitmapRequest, Boolean>());

    private final String cacheKey;
    private volatile Bitmap bitmap;
    private volatile boolean loaded;
    private Date expiry;
    private DiskCache.LoadBitmapTask loadTask;

    public BitmapRequest(URL url) {
        super(url, "tile");
        // The URL without its credentials, encoded so it is a file name.
        String query = url.getQuery() == null ? "" : url.getQuery().replaceAll("(^|&)app_(id|code)=[^&]*", "");
        // With the query x=1&app_id=A&app_code=B reduced to x=1, a host h and path /12/34 give
        // h%2F12%2F34%3Fx%3D1, because Uri.encode escapes /, ? and =.
        this.cacheKey = Uri.encode(url.getHost() + url.getPath() + "?" + query);
        // Added under the same lock that releaseAll holds while it copies the set.
        synchronized (live) {
            live.add(this);
        }
    }

    /**
     * Drops the bitmaps of all requests still in memory.
     */
    public static void releaseAll() {
        synchronized (live) {
            // Iterates a copy, so the weak set may change during the loop.
            for (BitmapRequest request : new ArrayList<BitmapRequest>(live)) {
                request.bitmap = null;
                // loaded is reset together with the bitmap, so isLoaded does not report true once
                // the bitmap has been dropped.
                request.loaded = false;
            }
        }
    }

    @Override
    public void handleStream(InputStream inputStream) {
        byte[] data;
        try {
            data = IoUtils.readAll(inputStream);
        } catch (IOException e) {
            // On a read failure, nothing changes: no bitmap, not loaded and nothing cached.
            Logger.e(BitmapRequest.class.getName(), "could not read tile: " + e.getMessage());
            return;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Data that does not decode is neither cached nor marked as loaded.
        if (decoded != null) {
            // Computed before the put, so the cache entry and this request hold the same expiry.
            expiry = IoUtils.dateAfterSeconds(EXPIRY_SECONDS);
            DiskCache cache = DiskCache.getInstance(ApplicationHolder.getAppContext());
            if (cache.isEnabled()) {
                // The raw bytes are cached rather than the bitmap, so a later load from the cache
                // decodes them again.
                cache.put(data, cacheKey, expiry);
            }
            // bitmap is written before loaded, and both are volatile, so a reader that sees loaded
            // as true also sees the bitmap, unless releaseAll has run in between.
            bitmap = decoded;
            loaded = true;
        }
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public DiskCache.LoadBitmapTask getLoadTask() {
        return loadTask;
    }

    public void setLoadTask(DiskCache.LoadBitmapTask loadTask) {
        this.loadTask = loadTask;
    }
}
