/*
 * Unit checks for small helpers of the internal package: GeoMath's Mercator, tile, scale and
 * distance math, StringUtils, IoUtils, TouchPoint, TimeoutFlag, WeakListenerList and Logger. Each
 * test builds its own inputs and compares results with hand-worked values. The weak-listener test
 * runs the main looper through TestSupport.until. The TimeoutFlag test takes about six real
 * seconds.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void geoMathMercatorRoundTripsAndClamps() {
        for (double latitude : new double[] { -80, -33.9, 0, 52.5, 85 }) {
            assertEquals(latitude, GeoMath.yToLatitude(GeoMath.latitudeToY(latitude)), 1e-9);
        }
        // Y runs from 0 at the top to 1 at the bottom, so the equator is 0.5. Latitude 89 lies
        // past the Mercator limit of 85.05112878 and clamps to y 0, and y 1.5 clamps back to the
        // southern limit.
        assertEquals(0.5, GeoMath.latitudeToY(0), 0.0);
        assertEquals(0.0, GeoMath.latitudeToY(89), 0.0);
        assertEquals(-85.05112878, GeoMath.yToLatitude(1.5), 0.0);
        // These conversions clamp rather than wrap: longitude 190 gives x 1.0, and x -0.1 gives
        // -180.
        assertEquals(1.0, GeoMath.longitudeToX(190), 0.0);
        assertEquals(-180.0, GeoMath.xToLongitude(-0.1), 0.0);
        assertEquals(85.05112878, GeoMath.clampLatitude(89), 0.0);
        assertEquals(170.0, GeoMath.wrapLongitude(-190), 0.0);
        assertEquals(-170.0, GeoMath.wrapLongitude(190), 0.0);
        // Adding one 360-degree turn gives these results: -190 becomes 170, 190 becomes -170, and
        // -600 becomes -240, which the test expects as it stands.
        assertEquals(-240.0, GeoMath.wrapLongitude(-600), 0.0);
    }

    @Test
    public void geoMathTilesScalesDistancesAndRects() {
        // On the 4 by 4 grid of zoom 2, tile (1, 2) spans longitudes -90 to 0, since -180 + 90 =
        // -90. Its latitudes run from the equator (y 0.5) down to about -66.51 (y 0.75).
        GeoBoundingBox tile = GeoMath.tileBounds(1, 2, 2, null);
        assertEquals(-90.0, tile.getTopLeft().getLongitude(), 1e-9);
        assertEquals(0.0, tile.getBottomRight().getLongitude(), 1e-9);
        assertEquals(0.0, tile.getTopLeft().getLatitude(), 1e-9);
        assertEquals(-66.51, tile.getBottomRight().getLatitude(), 0.01);
        // Tile (1, 3) lies directly below and shares an edge, which counts as intersecting. Tile
        // (3, 0) is in the opposite corner, and a null box never intersects.
        assertTrue(GeoMath.intersectsOrContains(tile, GeoMath.tileBounds(1, 3, 2, null)));
        assertFalse(GeoMath.intersectsOrContains(tile, GeoMath.tileBounds(3, 0, 2, null)));
        assertFalse(GeoMath.intersectsOrContains(tile, null));

        // The scale is 256 times 2 to the level. Level 1 is raised to level 2, giving 1024, and
        // level 22 is capped at level 20, giving 256 << 20.
        assertEquals(1024, GeoMath.scaleWithinLimits(1.0, 256));
        assertEquals(256 << 12, GeoMath.scaleWithinLimits(12.0, 256));
        assertEquals(256 << 20, GeoMath.scaleWithinLimits(22.0, 256));
        // This is a quarter of a great circle on a 6371 km sphere. An invalid first latitude of 91
        // gives -1.
        assertEquals(Math.PI / 2 * 6371000, GeoMath.distanceMeters(0, 0, 0, 90), 1e-6);
        assertEquals(-1.0, GeoMath.distanceMeters(91, 0, 0, 0), 0.0);
        // An all-zero Rect counts as empty, while a zero-size Rect at (5,5) does not.
        assertTrue(GeoMath.isEmptyRect(new Rect()));
        assertFalse(GeoMath.isEmptyRect(new Rect(5, 5, 5, 5)));
        // x 0.75 is three quarters of 360 degrees from -180, which is longitude 90, and y 0.5 is
        // the equator.
        GeoCoordinate corner = GeoMath.coordinateFromNormalized(0.75, 0.5);
        assertEquals(90.0, corner.getLongitude(), 1e-9);
        assertEquals(0.0, corner.getLatitude(), 1e-9);
    }

    @Test
    public void stringUtilsJoinAndEmptiness() {
        // A null element is written as "null", while a null collection joins to an empty string.
        assertEquals("a,b,null", StringUtils.join(Arrays.asList("a", "b", null), ","));
        assertEquals("", StringUtils.join(null, ","));
        assertFalse(StringUtils.isNotEmpty(""));
        assertFalse(StringUtils.isNotEmpty(null));
        assertEquals("", StringUtils.nullToEmpty(null));
    }

    @Test
    public void ioUtilsReplaceAllDoesNotRescanAndDatesGoBothWays() {
        StringBuilder text = new StringBuilder("a-a");
        // Inserted text is not searched again, so replacing "a" with "aa" ends and gives "aa-aa".
        IoUtils.replaceAll(text, "a", "aa");
        assertEquals("aa-aa", text.toString());
        StringBuilder keys = new StringBuilder("ZOOM/COL/ROW/ZOOM");
        IoUtils.replaceAll(keys, "ZOOM", "12");
        assertEquals("12/COL/ROW/12", keys.toString());

        long now = System.currentTimeMillis();
        assertEquals(now + 60000, IoUtils.dateAfterSeconds(60).getTime(), 1000);
        assertTrue(IoUtils.dateAfterSeconds(-60).before(new Date()));
    }

    @Test
    public void touchPointsCompareByPositionOnly() {
        // equals and hashCode ignore the third argument, so both points at (3,4) are equal. The
        // distance to (0,0) is the 3-4-5 hypotenuse.
        TouchPoint first = new TouchPoint(3, 4, 1);
        TouchPoint second = new TouchPoint(3, 4, 2);

        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals(5.0, first.distanceTo(new TouchPoint(0, 0, 1)), 1e-9);
        second.set(6, 8, 2);
        assertNotEquals(first, second);
    }

    @Test
    public void timeoutFlagExpiresFiveSecondsAfterItsLastRefresh() throws Exception {
        TimeoutFlag flag = new TimeoutFlag();
        assertFalse(flag.isActive());

        // The refresh at 1 s restarts the five-second window, so the flag should clear about 6 s
        // after start. The check allows up to 8 s.
        long start = System.currentTimeMillis();
        flag.refreshTimeout();
        Thread.sleep(1000);
        flag.refreshTimeout();
        assertTrue(flag.isActive());
        while (flag.isActive()) {
            Thread.sleep(20);
        }

        long elapsed = System.currentTimeMillis() - start;
        assertTrue(String.valueOf(elapsed), elapsed >= 6000 && elapsed < 8000);
    }

    @Test
    public void weakListenerListSkipsCollectedListenersAndPostsToTheMainThread() throws Exception {
        WeakListenerList<StringBuilder> list = new WeakListenerList<StringBuilder>();
        StringBuilder kept = new StringBuilder();
        StringBuilder removed = new StringBuilder();
        list.add(new WeakReference<StringBuilder>(kept));
        list.add(new WeakReference<StringBuilder>(removed));
        // Nothing else refers to this third builder, so the repeated System.gc() calls below
        // should clear its reference.
        list.add(new WeakReference<StringBuilder>(new StringBuilder()));
        list.remove(removed);
        for (int i = 0; i < 20; i++) {
            System.gc();
        }

        final List<StringBuilder> seen = new ArrayList<StringBuilder>();
        list.forEachLive(seen::add);
        assertEquals(List.of(kept), seen);
        // The size is 2: the removed entry is gone, while the cleared reference is still counted,
        // even though forEachLive skipped it.
        assertEquals(2, list.size());

        final List<String> order = new ArrayList<String>();
        // Nothing runs at once. On the next main-looper pass the listener runs first and the
        // closing callback after it.
        list.forEachAsyncThen(listener -> order.add("listener"), () -> order.add("then"));
        assertTrue(order.isEmpty());
        TestSupport.until("main thread", () -> !order.isEmpty());
        assertEquals(List.of("listener", "then"), order);
    }

    @Test
    public void loggerDropsEverythingWhileItsModeIsNone() {
        // Clearing the log first means only these two calls could appear. With mode NONE, neither
        // reaches the Android log, whatever its level or format arguments.
        ShadowLog.clear();

        Logger.e("MapTest", "failed %d times", 3);
        Logger.d("MapTest", "plain");

        assertEquals(Logger.LogMode.NONE, Logger.getMode());
        assertTrue(ShadowLog.getLogsForTag("MapTest").isEmpty());
    }
}
