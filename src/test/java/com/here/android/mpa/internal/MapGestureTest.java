/*
 * Robolectric tests of touch handling on an 800 x 600 map view. One-finger drags pan, two-finger
 * pinches zoom about the fingers' midpoint, and a long press picks up a marker that then follows
 * the finger. touch builds synthetic MotionEvents that all share one downTime, and the tests check
 * results through the controller's geo/screen conversions. Pan and zoom from a gesture are only
 * applied when a frame is drawn, so tests call drawFrame before checking positions, and long
 * presses rely on advancing the main looper's clock.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.MapMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapGestureTest {
    private MapViewImpl2 view;
    private MapViewImpl controller;
    private long downTime;

    @Before
    public void setUp() {
        // Each test starts from a fresh 800 x 600 map whose centre is drawn at (400, 300), as the
        // drag assertions assume.
        view = TestSupport.openMap(800, 600);
        controller = view.getMapController();
        // One downTime per test, so every event of a gesture reports the same initial down time,
        // as MotionEvent defines it.
        downTime = SystemClock.uptimeMillis();
    }

    /** Sends a touch event with one pointer per (x, y) pair. */
    private void touch(int action, float... xy) {
        // Arguments come in x, y pairs, so four floats make two pointers, with ids 0 and 1 in
        // argument order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event time is the current uptime; the trailing arguments are metaState 0,
        // buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Holds one finger down at the point until the long press fires. */
    private void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // One second of simulated looper time passes with the finger still down, which the tests
        // rely on as long enough for the long press to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MapMarker addMarker(float x, float y, int zIndex) {
        MapMarker marker = new MapMarker(controller.screenToGeo(new PointF(x, y)), new Image(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));
        // The z-index decides which of several overlapping markers a long press picks;
        // longPressPicksTheTopMarker uses 9 over 1.
        marker.setZIndex(zIndex);
        controller.addMapObject(marker);
        return marker;
    }

    private void drawFrame() {
        // A canvas the size of the map; drawing is what applies pending gesture movement, which
        // the drag and pinch tests depend on.
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
    }

    private static void assertNear(PointF expected, PointF actual) {
        // A tolerance of one pixel per axis absorbs rounding in the geo/screen round trip.
        assertEquals(expected.x, actual.x, 1.0);
        assertEquals(expected.y, actual.y, 1.0);
    }

    @Test
    public void dragPansByTheDraggedDistanceOnTheNextFrame() {
        GeoCoordinate centre = controller.getCenter();

        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 350, 280);
        touch(MotionEvent.ACTION_MOVE, 300, 250);
        touch(MotionEvent.ACTION_UP, 300, 250);
        // The gesture by itself leaves the centre unchanged; it is still the same object until a
        // frame is drawn.
        assertSame(centre, controller.getCenter());
        drawFrame();

        // Dragging from (400, 300) to (300, 250) moves the content 100 pixels left and 50 up, so
        // the old centre lands at (300, 250).
        assertNear(new PointF(300, 250), controller.geoToScreen(centre));
    }

    @Test
    public void dragEndsItsTransformSoTheNextOneStartsAgain() {
        MapViewTest.Transforms transforms = new MapViewTest.Transforms();
        controller.addTransformListener(transforms);

        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 380, 290);
        touch(MotionEvent.ACTION_UP, 380, 290);
        drawFrame();

        // One drag is one transform: a single start, and a single end whose centre is the
        // controller's current centre.
        assertEquals(1, transforms.starts);
        assertEquals(1, transforms.ends.size());
        assertSame(controller.getCenter(), transforms.ends.get(0).getCenter());
        // The zoom must start and end a second transform, bringing both counts to 2; that requires
        // the drag's transform to have ended.
        controller.setZoom(13);
        assertEquals(2, transforms.starts);
        assertEquals(2, transforms.ends.size());
    }

    @Test
    public void pinchZoomsAroundTheFingersMidpoint() {
        GeoCoordinate underMidpoint = controller.screenToGeo(new PointF(500, 300));

        touch(MotionEvent.ACTION_DOWN, 400, 300);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into place puts a second finger down at
        // (600, 300), 200 pixels from the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 300, 600, 300);
        touch(MotionEvent.ACTION_MOVE, 350, 300, 650, 300);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 300, 650, 300);
        // The second finger lifts first, then the first finger with ACTION_UP, which ends the
        // pinch before the frame is drawn.
        touch(MotionEvent.ACTION_UP, 350, 300);
        // Applies the pinch; from zoom 12, a spread ratio of 300 / 200 = 1.5 adds log2(1.5), about
        // 0.585, for a zoom near 12.585.
        drawFrame();

        // The fingers moved from 200 to 300 pixels apart.
        assertEquals(12 + Math.log(1.5) / Math.log(2), controller.getZoom(), 1e-6);
        // The midpoint stays at x 500 throughout, (400 + 600) / 2 and then (350 + 650) / 2, so the
        // geo point under it must not move.
        assertNear(new PointF(500, 300), controller.geoToScreen(underMidpoint));
    }

    @Test
    public void longPressPicksUpAMarkerWhichFollowsTheFingerUntilReleased() {
        Bitmap icon = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        MapMarker marker = new MapMarker(controller.screenToGeo(new PointF(200, 200)), new Image(icon));
        controller.addMapObject(marker);
        // Records the callbacks in order; the press entry also records whether it received the
        // marker added here.
        final List<String> events = new ArrayList<String>();
        view.addMarkerTouchListener(new MarkerTouchListener() {
            @Override
            public void onMarkerPressed(MapMarker pressed, PointF point) {
                events.add("pressed " + (pressed == marker));
            }

            @Override
            public void onMarkerReleased(MapMarker released, PointF point) {
                events.add("released");
            }

            @Override
            public void onMarkerMoved(MapMarker moved, PointF point) {
                events.add("moved");
            }
        });

        longPress(200, 200);
        // While the marker is held, the view exposes that marker's own icon bitmap as the selected
        // one.
        assertSame(icon, view.getSelectedMarkerBitmap());
        touch(MotionEvent.ACTION_MOVE, 450, 320);
        touch(MotionEvent.ACTION_UP, 450, 320);

        // Expected order: a press from the long press, one move for the single ACTION_MOVE, and a
        // release on ACTION_UP.
        assertEquals(List.of("pressed true", "moved", "released"), events);
        // The marker's coordinate follows the release point (450, 320) without a frame being
        // drawn.
        assertNear(new PointF(450, 320), controller.geoToScreen(marker.getCoordinate()));
        // After release no selected bitmap remains, and the marker still maps to its original
        // icon.
        assertNull(view.getSelectedMarkerBitmap());
        assertSame(icon, view.getMarkerBitmap(marker));
    }

    @Test
    public void longPressPicksTheTopMarker() {
        // The markers overlap around (301, 100); the one with z-index 9 is added first, so the
        // pick must follow z-index rather than the latest addition.
        MapMarker top = addMarker(302, 100, 9);
        addMarker(300, 100, 1);

        longPress(301, 100);

        assertSame(top, MarkerSelection.getSelectedMarker());
        touch(MotionEvent.ACTION_UP, 301, 100);
    }

    @Test
    public void resetTouchReleasesTheMarkerSoADragPansAgain() {
        addMarker(200, 200, 4);
        longPress(200, 200);
        GeoCoordinate centre = controller.getCenter();

        // resetTouch drops the held marker without an ACTION_UP; the drag that follows must pan
        // the map rather than move a marker.
        view.resetTouch();
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 360, 300);
        touch(MotionEvent.ACTION_UP, 360, 300);
        drawFrame();

        assertNull(MarkerSelection.getSelectedMarker());
        // A 40-pixel drag to the left moves the old centre from (400, 300) to (360, 300).
        assertNear(new PointF(360, 300), controller.geoToScreen(centre));
    }
}
