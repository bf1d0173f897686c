/*
 * Robolectric tests of the DiskCache singleton: storing and loading bitmaps, expiry, clearing and
 * trimming by size. setUp resets the shared instance before each test, and the helpers build tile
 * requests and small PNG payloads. put and loadAsync poll through TestSupport.until, so a test
 * only asserts once a write or an asynchronous load has become observable.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {
    private DiskCache cache;

    @Before
    public void setUp() {
        ApplicationHolder.init(RuntimeEnvironment.getApplication());
        cache = DiskCache.getInstance(RuntimeEnvironment.getApplication());
        // The instance is shared between tests; clearing it here keeps entries written by one test
        // out of the next.
        cache.clear();
    }

    static BitmapRequest tile(String path) throws Exception {
        return new BitmapRequest(new URL("https://1.base.maps.api.here.com/" + path + "?app_id=id&app_code=code"));
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real encoded 4 x 4 PNG, so that a load has valid image data to decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void put(byte[] data, final String key, Date expiry) {
        cache.put(data, key, expiry);
        // Waits until contains reports the key, so that no test reads an entry whose write has not
        // yet landed.
        TestSupport.until("cache write of " + key, () -> cache.contains(key));
    }

    /** Loads asynchronously; returns "ok" or "fail" as the callbacks report. */
    private String loadAsync(BitmapRequest request) {
        final AtomicReference<String> outcome = new AtomicReference<String>();
        // The first callback marks success and the second failure; whichever runs sets outcome,
        // which the poll below waits to see as non-null.
        cache.loadBitmapAsync(request, () -> outcome.set("ok"), () -> outcome.set("fail"));
        TestSupport.until("async load", () -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void storedBitmapLoadsAsynchronously() throws Exception {
        BitmapRequest request = tile("12/2200/1343");
        Date expiry = IoUtils.dateAfterSeconds(3600);
        put(png(), request.getCacheKey(), expiry);

        assertEquals("ok", loadAsync(request));
        assertTrue(request.isLoaded());
        assertNotNull(request.getBitmap());
        // The expiry given at write time is read back unchanged.
        assertEquals(expiry, cache.getExpiry(request.getCacheKey()));
    }

    @Test
    public void expiredEntryFailsToLoad() throws Exception {
        BitmapRequest request = tile("12/1/1");
        // An expiry 60 seconds in the past: the synchronous load must give null, the asynchronous
        // one "fail", and the request stays unloaded.
        put(png(), request.getCacheKey(), IoUtils.dateAfterSeconds(-60));

        assertNull(cache.loadBitmap(request));
        assertEquals("fail", loadAsync(request));
        assertFalse(request.isLoaded());
    }

    @Test
    public void clearEmptiesTheIndex() throws Exception {
        BitmapRequest request = tile("12/2/2");
        put(png(), request.getCacheKey(), IoUtils.dateAfterSeconds(3600));

        cache.clear();

        assertFalse(cache.contains(request.getCacheKey()));
        assertNull(cache.getExpiry(request.getCacheKey()));
    }

    @Test
    public void fullCacheTrimsLeastRecentlyAccessedFirst() throws Exception {
        // Three entries of 12 MB each, 36 MB in all; the assertions expect this to make the later
        // trim evict exactly one of them.
        byte[] twelveMegabytes = new byte[12 * 1024 * 1024];
        BitmapRequest a = tile("a");
        BitmapRequest b = tile("b");
        BitmapRequest c = tile("c");
        for (BitmapRequest request : new BitmapRequest[] { a, b, c }) {
            put(twelveMegabytes, request.getCacheKey(), IoUtils.dateAfterSeconds(3600));
            // The short pauses separate the access times, so a, b and c are ordered without ties.
            Thread.sleep(5);
        }
        // Reading a makes b the least recently accessed entry.
        cache.loadBitmap(a);
        // Pauses again so that a's new access time falls strictly after c's.
        Thread.sleep(5);
        // Trimming runs at most once a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));

        // This one-byte write prompts the trim; with the clock moved two hours ahead, it evicts b,
        // the least recently accessed, and keeps a and c.
        put(new byte[1], "d", IoUtils.dateAfterSeconds(3600));

        assertTrue(cache.contains(a.getCacheKey()));
        assertFalse(cache.contains(b.getCacheKey()));
        assertTrue(cache.contains(c.getCacheKey()));
    }
}
