/*
 * Checks how MapViewImpl converts between screen pixels and coordinates on an 800 by 600 map
 * opened through TestSupport. It covers padding and anchors, resizing after a move made before the
 * view had a size, round trips between the two spaces, and the info-bubble rectangle. Every test
 * builds its own controller, so padding or an anchor set in one test does not carry into another.
 * Expected longitudes are worked out from DEGREES_PER_PIXEL, which holds only while the map is at
 * zoom 12 with 256-pixel tiles.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapProjectionTest {
    /** Degrees of longitude per pixel at zoom 12 with 256-pixel tiles. */
    private static final double DEGREES_PER_PIXEL = 360.0 / (256 << 12);

    private static MapViewImpl controller() {
        // Each call opens a fresh 800 by 600 map, so the view centre is (400, 300).
        return TestSupport.openMap(800, 600).getMapController();
    }

    private static void assertNear(GeoCoordinate expected, GeoCoordinate actual) {
        // Coordinates are compared to within 1e-6 degrees, well under one pixel at zoom 12.
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-6);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-6);
    }

    @Test
    public void paddingMovesTheAnchorToTheMiddleOfThePaddedArea() {
        MapViewImpl controller = controller();

        // Padding is left, top, right, bottom. The padded area runs from x 100 to 800 - 300 = 500
        // and from y 50 to 550, so its middle, (300, 300), becomes the anchor.
        controller.setPadding(100, 50, 300, 50);

        assertArrayEquals(new int[] { 100, 50, 300, 50 }, controller.getPadding());
        assertEquals(new PointF(300, 300), controller.getAnchor());
        GeoBoundingBox visible = controller.getVisibleBounds();
        // Visible bounds cover only the padded area, while getGeoBounds still starts at the view's
        // top-left pixel.
        assertNear(controller.screenToGeo(new PointF(100, 50)), visible.getTopLeft());
        assertNear(controller.screenToGeo(new PointF(500, 550)), visible.getBottomRight());
        assertNear(controller.screenToGeo(new PointF(0, 0)), controller.getGeoBounds().getTopLeft());
    }

    @Test
    public void paddingThatDoesNotFitIsOnlyLoggedAndAnAnchorClearsPadding() {
        MapViewImpl controller = controller();

        // Left plus right is 900, more than the 800-pixel width, yet the values are still stored.
        // The anchor stays at the view centre, and the visible bounds equal the full bounds.
        controller.setPadding(500, 0, 400, 0);
        assertArrayEquals(new int[] { 500, 0, 400, 0 }, controller.getPadding());
        assertEquals(new PointF(400, 300), controller.getAnchor());
        assertTrue(ShadowLog.getLogsForTag("HereMapView").get(0).msg.startsWith("Sum of left(500) and right(400)"));
        assertEquals(controller.getGeoBounds().getTopLeft().getLatitude(), controller.getVisibleBounds().getTopLeft().getLatitude(), 0.0);

        // Setting an anchor directly replaces padding, so all four sides read back as zero.
        controller.setAnchor(new PointF(10, 20));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, controller.getPadding());
        assertEquals(new PointF(10, 20), controller.getAnchor());
    }

    @Test
    public void resizeRecentresAPaddedMoveMadeBeforeTheViewHadASize() {
        ApplicationHolder.init(RuntimeEnvironment.getApplication());
        // Made without a view size, so the move below has nothing to apply the padding against and
        // sets the centre exactly.
        MapViewImpl controller = new MapViewImpl();
        controller.setTileSize(256);
        controller.setPadding(200, 0, 0, 0);
        controller.moveTo(new GeoCoordinate(52.5, 13.4), Map.Animation.NONE, 12);
        assertNear(new GeoCoordinate(52.5, 13.4), controller.getCenter());

        // Once sized, the 200-pixel left padding takes effect: the padded area spans x 200 to 800,
        // whose middle is 500.
        controller.setViewBounds(new RectF(0, 0, 800, 600));
        controller.onViewResized(800, 600);

        // Half the left padding, 100 pixels, moves the centre west.
        assertEquals(13.4 - 100 * DEGREES_PER_PIXEL, controller.getCenter().getLongitude(), 1e-6);
        assertEquals(new PointF(500, 300), controller.getAnchor());

        // An anchor outside the 800 by 600 view is put back at the view centre on the next resize.
        controller.setAnchor(new PointF(900, 700));
        controller.onViewResized(800, 600);
        assertEquals(new PointF(400, 300), controller.getAnchor());
    }

    @Test
    public void screenAndGeoConvertBackAndForth() {
        MapViewImpl controller = controller();
        GeoCoordinate centre = controller.getCenter();

        GeoCoordinate right = controller.screenToGeo(new PointF(500, 300));
        // Pixel x 500 is 100 pixels right of the centre at 400, so the longitude grows by 100 *
        // DEGREES_PER_PIXEL, about 0.0343 degrees.
        assertEquals(centre.getLongitude() + 100 * DEGREES_PER_PIXEL, right.getLongitude(), 1e-9);
        List<GeoCoordinate> geo = controller.screenToGeoList(List.of(new PointF(123, 456), new PointF(700, 20)));
        // Converting the coordinates back must land within 0.01 pixel of the starting points.
        List<PointF> screen = controller.geoToScreenList(geo);
        assertEquals(123, screen.get(0).x, 0.01);
        assertEquals(456, screen.get(0).y, 0.01);
        assertEquals(700, screen.get(1).x, 0.01);
        assertEquals(20, screen.get(1).y, 0.01);
    }

    @Test
    public void bubbleRectIsCentredOnTheAnchor() {
        ViewRect rect = controller().getBubbleRect(new PointF(200.7F, 300.2F));

        // The expected square is 51 pixels on a side, 25 either side of the anchor pixel. Here
        // 200.7 and 300.2 are cut to 200 and 300, giving 175 and 275.
        assertEquals(175, rect.getX());
        assertEquals(275, rect.getY());
        assertEquals(51, rect.getWidth());
        assertEquals(51, rect.getHeight());
    }
}
