/*
 * Drives MapViewImpl2 through tile loading against the request log kept by TestSupport's services.
 * It checks which tile paths get requested and in what order, how scheme changes, the disk cache
 * and overlays change them, and that frames reach render listeners. Tests open a map at a last
 * known location, then poll the log until every tile covering the view at a given zoom has been
 * asked for. setUp resets the shared scheme, the disk cache and the log, so each test starts with
 * every tile uncached and unrequested. A local HTTP server that holds its requests keeps the
 * dispatcher's network threads busy where request order matters.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.mapping.OnMapRenderListener;
import com.here.android.mpa.stubs.ServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MapTilesTest {
    private ServiceStandIn services;
    private MapViewImpl2 view;
    private MapViewImpl controller;
    /**
     * Counted by the render listener added in open, to show that drawing happened.
     */
    private final AtomicInteger preDraws = new AtomicInteger();
    private final AtomicInteger postDraws = new AtomicInteger();
    /**
     * Set only by holdNetworkPool; tearDown stops it when it was started.
     */
    private HttpServer holder;

    @Before
    public void setUp() {
        services = TestSupport.services();
        // Tests switch the shared scheme, so it is put back before each one.
        MapSettings.getDefaultInstance().set(MapSettings.MAP_SCHEME_KEY, "normal.day");
        // An empty disk cache means every visible tile must be fetched, so each one shows up in
        // the request log.
        DiskCache.getInstance(RuntimeEnvironment.getApplication()).clear();
        services.clearRequests();
    }

    @After
    public void tearDown() {
        if (holder != null) {
            holder.stop(0);
        }
    }

    /** Opens the map where the system last knew the device to be; each test uses its own place. */
    private void open(double latitude, double longitude) {
        open(latitude, longitude, 800, 600);
    }

    private void open(double latitude, double longitude, int width, int height) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The map opens centred on this last known fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        view = TestSupport.openMap(width, height);
        controller = view.getMapController();
        view.addRenderListener(new OnMapRenderListener() {
            @Override
            public void onPreDraw() {
                preDraws.incrementAndGet();
            }

            @Override
            public void onPostDraw(boolean perspective, long elapsedMillis) {
                postDraws.incrementAndGet();
            }

            @Override
            public void onSizeChanged(int width, int height) {
            }

            @Override
            public void onGraphicsDetached() {
            }

            @Override
            public void onRenderBufferCreated() {
            }
        });
    }

    private static String tile(String scheme, int x, int y) {
        return tile(scheme, 12, x, y);
    }

    private static String tile(String scheme, int zoom, int x, int y) {
        // Only the path part of a tile request, with the 256-pixel size and png8 format fixed. The
        // shorter overload uses zoom 12.
        return "/maptile/2.1/maptile/newest/" + scheme + "/" + zoom + "/" + x + "/" + y + "/256/png8";
    }

    /** The zoom-12 tiles the view shows, the centre tile first. */
    private List<int[]> visibleTiles() {
        return visibleTiles(12);
    }

    private List<int[]> visibleTiles(int zoom) {
        GeoBoundingBox box = controller.getGeoBounds();
        int max = 1 << zoom;
        List<int[]> tiles = new ArrayList<int[]>();
        // Normalised positions run from 0 to 1 across the world. Multiplied by 2^zoom and cut to
        // int, they give the tile column and row: 0.5372 at zoom 12 gives 0.5372 * 4096 = 2200.4,
        // which is column 2200.
        tiles.add(new int[] { (int) (GeoMath.toNormalizedX(box.getCenter()) * max), (int) (GeoMath.toNormalizedY(box.getCenter()) * max) });
        // Both ends are inclusive, so a partly visible edge tile counts, and the centre tile
        // appears a second time inside the loop.
        for (int x = (int) (GeoMath.toNormalizedX(box.getTopLeft()) * max); x <= (int) (GeoMath.toNormalizedX(box.getBottomRight()) * max); x++) {
            for (int y = (int) (GeoMath.toNormalizedY(box.getTopLeft()) * max); y <= (int) (GeoMath.toNormalizedY(box.getBottomRight()) * max); y++) {
                tiles.add(new int[] { x, y });
            }
        }
        return tiles;
    }

    private boolean requested(String scheme) {
        return requested(scheme, 12);
    }

    private boolean requested(String scheme, int zoom) {
        List<String> requests = paths();
        for (int[] tile : visibleTiles(zoom)) {
            // Order and duplicates don't matter: each visible tile's path only has to appear
            // somewhere in the log.
            if (!requests.contains(tile(scheme, zoom, tile[0], tile[1]))) {
                return false;
            }
        }
        return true;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<String>();
        for (String request : services.requests()) {
            // The query, which carries the credentials, is cut off at the first '?' so the paths
            // compare with what tile() builds.
            paths.add(request.substring(0, request.indexOf('?')));
        }
        return paths;
    }

    /** Waits until the DiskCache holds every tile requested so far. */
    private void waitUntilCached() throws Exception {
        final DiskCache cache = DiskCache.getInstance(RuntimeEnvironment.getApplication());
        GestureListener baseMap = new GestureListener("", null, -1);
        for (String path : paths()) {
            // Splitting "/maptile/2.1/maptile/newest/scheme/12/x/y/256/png8" on '/' puts the
            // column at index 7 and the row at index 8. The zoom is taken as 12, so only zoom-12
            // paths give the right key.
            String[] parts = path.split("/");
            // The key is rebuilt from the URL getTileUrl returns for that column and row, passed
            // through BitmapRequest's cache key.
            URL url = new URL(baseMap.getTileUrl(Integer.parseInt(parts[7]), Integer.parseInt(parts[8]), 12));
            final String key = new BitmapRequest(url).getCacheKey();
            TestSupport.until("cached tile", () -> cache.contains(key));
        }
    }

    /**
     * Occupies the dispatcher's five network threads; each permit released lets one go on, so
     * queued requests then reach the services in queue order.
     */
    private Semaphore holdNetworkPool() throws Exception {
        final Semaphore release = new Semaphore(0);
        final AtomicInteger held = new AtomicInteger();
        // Port 0 lets the system pick a free port, and the cached pool gives each blocked handler
        // its own thread.
        holder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        holder.setExecutor(Executors.newCachedThreadPool());
        holder.createContext("/", exchange -> {
            // Each handler counts itself, then blocks on a semaphore that starts with no permits.
            // It keeps its dispatcher thread until a permit is released.
            held.incrementAndGet();
            release.acquireUninterruptibly();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        holder.start();
        for (int i = 0; i < 5; i++) {
            RequestDispatcher.getInstance(RuntimeEnvironment.getApplication()).execute(
                    new NetworkRequest(new URL("http://localhost:" + holder.getAddress().getPort() + "/"), "hold") {
                        @Override
                        public void handleStream(InputStream inputStream) {
                        }
                    });
        }
        // Only when all five handlers are blocked is every network thread taken, so later requests
        // wait in the dispatcher's queue.
        TestSupport.until("network pool held", () -> held.get() == 5);
        return release;
    }

    /** Waits until no request has reached the services for half a second. */
    private void untilQuiet() throws InterruptedException {
        int seen;
        do {
            seen = services.requests().size();
            Thread.sleep(500);
            // Idling runs whatever has been posted to the main looper during each half-second
            // wait.
            shadowOf(Looper.getMainLooper()).idle();
        } while (services.requests().size() != seen);
    }

    @Test
    public void tilesAroundTheCentreLoadCentreFirstAndFramesReachRenderListeners() throws Exception {
        // Holding the pool first makes the map's tile requests queue up instead of going out as
        // they are made.
        Semaphore release = holdNetworkPool();
        open(52.52, 13.40);
        // One permit frees one network thread, so only the first queued request reaches the
        // services before the rest are let go.
        release.release();
        TestSupport.until("first tile", () -> !paths().isEmpty());
        release.release(4);
        TestSupport.until("visible tiles", () -> requested("normal.day"));

        int[] centre = visibleTiles().get(0);
        // The first recorded path must be the centre tile, which shows the queue puts the centre
        // tile first.
        assertEquals(tile("normal.day", centre[0], centre[1]), paths().get(0));
        assertTrue(preDraws.get() > 0 && postDraws.get() > 0);
    }

    @Test
    public void aTallViewFarNorthLoadsEveryTileUpToItsTopRow() throws Exception {
        // A 1080 by 1920 portrait view near 60 degrees north at zoom 4 covers many rows. The test
        // passes only if the topmost visible row is requested too.
        open(59.91, 10.75, 1080, 1920);

        controller.setZoom(4);

        TestSupport.until("visible zoom-4 tiles", () -> requested("normal.day", 4));
        // Waits for remaining loads to stop before the test ends.
        untilQuiet();
    }

    @Test
    public void framesRunBeforeAMapAndKeepTheMapWhenAHandleWithoutOneComes() throws Exception {
        // Built with 256 and null, and given no map handle yet.
        final MapViewManager manager = new MapViewManager(RuntimeEnvironment.getApplication(), 256, null);
        final List<String> ran = new ArrayList<String>();
        // The outer task only posts the inner one, so the inner task runs on a later frame.
        // Finding only its entry in ran shows that tasks run before any map is set.
        manager.postRenderTask(() -> manager.postRenderTask(() -> ran.add("posted by a task")));

        manager.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A second frame is requested so the task posted during the first frame gets its turn.
        manager.requestRedraw();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("posted by a task"), ran);

        manager.setMapHandle(TestSupport.openMap(800, 600));
        // This second handle is a bare view that was never opened or laid out. Items still being
        // visible afterwards shows the manager kept the first handle's map.
        manager.setMapHandle(new MapViewImpl2(RuntimeEnvironment.getApplication()) { });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!manager.getVisibleItems().isEmpty());
        untilQuiet();
    }

    @Test
    public void schemeChangeReloadsAndTheOldSchemeComesBackFromTheDiskCache() throws Exception {
        open(48.85, 2.35);
        // Every normal.day tile is loaded and cached first, so switching back later can be served
        // from disk.
        TestSupport.until("visible tiles", () -> requested("normal.day"));
        untilQuiet();
        waitUntilCached();

        controller.setScheme("satellite.day");
        TestSupport.until("satellite tiles", () -> requested("satellite.day"));

        // From here, only requests made after switching back are checked.
        services.clearRequests();
        controller.setScheme("normal.day");
        // The manager behind the view is read from the private renderer field to see which of its
        // items are loaded.
        Field renderer = MapViewImpl2.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        final MapViewManager manager = (MapViewManager) renderer.get(view);
        TestSupport.until("normal.day tiles in the view", () -> {
            List<String> loaded = new ArrayList<String>();
            for (BitmapRequest item : manager.getVisibleItems()) {
                if (item.isLoaded()) {
                    loaded.add(item.getUrl().getPath());
                }
            }
            for (int[] tile : visibleTiles()) {
                if (!loaded.contains(tile("normal.day", tile[0], tile[1]))) {
                    return false;
                }
            }
            return true;
        });
        untilQuiet();
        // Every normal.day tile is loaded, yet none was requested again, so they must have come
        // from the disk cache.
        for (String path : paths()) {
            assertTrue(path, !path.contains("/normal.day/"));
        }
    }

    @Test
    public void addedOverlayGetsItsOwnTilesUntilRemoved() throws Exception {
        open(40.71, -74.0);
        TestSupport.until("visible tiles", () -> requested("normal.day"));
        GestureListener terrain = new GestureListener("https://SERVER-NUMBER.aerial.maps.api.here.com/maptile/2.1/maptile/newest/"
                + "terrain.day/ZOOM/COL/ROW/256/png8?app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN", "terrain", 1);

        // Adding succeeds, and the overlay requests its own terrain.day tiles for the same view.
        assertTrue(controller.addOverlay(terrain));
        TestSupport.until("overlay tiles", () -> requested("terrain.day"));
        untilQuiet();

        assertTrue(controller.removeOverlay(terrain));
        services.clearRequests();
        // A scheme change makes the map request its tiles again. No terrain.day path among them
        // shows that the removed overlay loads nothing more.
        controller.setScheme("satellite.day");
        TestSupport.until("satellite tiles", () -> requested("satellite.day"));
        untilQuiet();
        for (String path : paths()) {
            assertTrue(path, !path.contains("terrain.day"));
        }
    }
}
