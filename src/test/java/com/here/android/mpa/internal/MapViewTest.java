/*
 * Exercises MapViewImpl2 and its MapViewImpl controller on 800 by 600 maps. It covers child view
 * layout, the starting position and language, moves, zoom limits, looper-driven animations,
 * fitting a box, panning, zooming around a point, schemes, languages and the position indicator.
 * Transforms records what a controller reports to its transform listeners, so tests can count
 * starts and read the state each end carries. Animations advance only while a test idles the
 * Robolectric main looper for a stretch of time, which makes midway values observable. Tests that
 * change the default locale rely on tearDown to restore it.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    private final Locale deviceLocale = Locale.getDefault();

    /** Records the transform notifications of one controller. */
    static class Transforms implements Map.OnTransformListener {
        int starts;
        /**
         * End states are kept in the order reported, so the last one is the state after the final
         * change.
         */
        final List<MapState> ends = new ArrayList<MapState>();

        @Override
        public void onMapTransformStart() {
            starts++;
        }

        @Override
        public void onMapTransformEnd(MapState mapState) {
            ends.add(mapState);
        }
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    private static MapViewImpl openController(Transforms transforms) {
        MapViewImpl controller = TestSupport.openMap(800, 600).getMapController();
        // The listener is attached after opening, so only the calls the test makes itself are
        // counted.
        controller.addTransformListener(transforms);
        return controller;
    }

    private static void assertNear(GeoCoordinate expected, GeoCoordinate actual) {
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-6);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-6);
    }

    private static void assertNear(PointF expected, PointF actual) {
        // Screen points are compared to within one pixel.
        assertEquals(expected.x, actual.x, 1.0);
        assertEquals(expected.y, actual.y, 1.0);
    }

    @Test
    public void opensWithRendererCopyrightDeviceLanguageAndAFrame() {
        Locale.setDefault(Locale.GERMANY);
        // The reset makes isLoaded below depend on this map's first frame.
        MapSchemeFactory.getInstance().reset();

        MapViewImpl2 view = TestSupport.openMap(800, 600);

        View renderer = view.getChildAt(0);
        // The renderer is the first child and fills the whole view.
        assertTrue(renderer instanceof MapSurfaceView);
        assertEquals(800, renderer.getWidth());
        assertEquals(600, renderer.getHeight());
        View copyright = view.getChildAt(view.getChildCount() - 1);
        assertEquals(96, copyright.getWidth());
        assertEquals(16, copyright.getHeight());
        assertEquals(800, copyright.getRight());
        assertEquals(600, copyright.getBottom());
        // This test sets no last known position, and the map opens at this default centre.
        assertNear(new GeoCoordinate(49.25914, -123.00777), view.getMapController().getCenter());
        // Opening with a German default locale sets the primary map language to the three-letter
        // code deu.
        assertEquals("deu", MapSettings.getDefaultInstance().get(MapSettings.PRIMARY_LANG_KEY));
        // The first frame loads the current scheme.
        assertTrue(MapSchemeFactory.getInstance().isLoaded());
    }

    @Test
    public void opensAtTheLastKnownPosition() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.137);
        location.setLongitude(11.575);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A fix from the network provider is used as well, not only one from GPS.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        assertNear(new GeoCoordinate(48.137, 11.575), TestSupport.openMap(800, 600).getMapController().getCenter());
    }

    @Test
    public void moveToReachesControllerViewAndTransformListeners() {
        Transforms transforms = new Transforms();
        MapViewImpl2 view = TestSupport.openMap(800, 600);
        MapViewImpl controller = view.getMapController();
        controller.addTransformListener(transforms);

        controller.moveTo(new GeoCoordinate(52.52, 13.405), Map.Animation.NONE, 14);

        assertNear(new GeoCoordinate(52.52, 13.405), controller.getCenter());
        assertEquals(14.0, view.getZoomLevel(), 0.0);
        // The map does not rotate: the orientation a transform end reports.
        assertEquals(0.0, view.getOrientation(), 0.0);
        // A move without animation reports exactly one start and one end, and the end state
        // carries the new centre and zoom.
        assertEquals(1, transforms.starts);
        assertEquals(1, transforms.ends.size());
        assertNear(new GeoCoordinate(52.52, 13.405), transforms.ends.get(0).getCenter());
        assertEquals(14.0, transforms.ends.get(0).getZoomLevel(), 0.0);
    }

    @Test
    public void zoomOutOfRangeIsThrownDroppedOrIgnored() {
        Transforms transforms = new Transforms();
        MapViewImpl controller = openController(transforms);
        try {
            // Zoom 21 is refused with IllegalArgumentException. The count of two ends below shows
            // that no transform end is reported for it.
            controller.moveTo(null, Map.Animation.NONE, 21);
            fail("moveTo accepted zoom 21");
        } catch (IllegalArgumentException expected) {
        }

        controller.setZoom(15);
        controller.setZoom(25);
        controller.setZoomWithAnimation(1, Map.Animation.LINEAR);
        // A second of looper time is enough for any linear animation started above to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(15.0, controller.getZoom(), 0.0);
        // setZoom(25) is dropped but still notified; setZoomWithAnimation(1) is not.
        assertEquals(2, transforms.ends.size());
        assertEquals(15.0, transforms.ends.get(1).getZoomLevel(), 0.0);
    }

    @Test
    public void linearAnimationsRunAsTheLooperAdvances() {
        Transforms transforms = new Transforms();
        MapViewImpl controller = openController(transforms);
        GeoCoordinate target = new GeoCoordinate(49.3, -122.95);

        controller.setZoomWithAnimation(14, Map.Animation.LINEAR);
        // After 60 ms of looper time the zoom must lie strictly between the start, 12, and the
        // target, 14.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        double midway = controller.getZoom();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Started only after the zoom animation has had a full second, so the two animations don't
        // overlap.
        controller.setCenter(target, Map.Animation.LINEAR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(String.valueOf(midway), midway > 12.0 && midway < 14.0);
        assertEquals(14.0, controller.getZoom(), 1e-9);
        assertNear(target, controller.getCenter());
        MapState last = transforms.ends.get(transforms.ends.size() - 1);
        // The last transform end reports the animation's target as its centre.
        assertNear(target, last.getCenter());
    }

    @Test
    public void zoomToBoxBeforeLayoutFitsTheBoxWithAMarginOnceLaidOut() {
        // The view is not laid out yet, so the zoom below has no size to fit against until layOut
        // runs.
        MapViewImpl2 view = TestSupport.newMap();
        MapViewImpl controller = view.getMapController();
        GeoBoundingBox box = new GeoBoundingBox(new GeoCoordinate(52.6, 13.2), new GeoCoordinate(52.4, 13.6));

        controller.zoomToBox(box, Map.Animation.NONE);
        TestSupport.layOut(view, 800, 600);

        assertTrue(controller.getGeoBounds().contains(box));
        PointF topLeft = controller.geoToScreen(box.getTopLeft());
        PointF bottomRight = controller.geoToScreen(box.getBottomRight());
        // The box fills most of the view's width or height.
        assertTrue(bottomRight.x - topLeft.x > 400 || bottomRight.y - topLeft.y > 300);
        // The box centre lands on the view centre, within one pixel.
        assertNear(new PointF(400, 300), controller.geoToScreen(box.getCenter()));
    }

    @Test
    public void panningMovesTheMapByTheDraggedDistance() {
        MapViewImpl controller = openController(new Transforms());
        GeoCoordinate before = controller.getCenter();

        // Panning by (100, 50) moves the view that far right and down, so the old centre at (400,
        // 300) now shows at (300, 250).
        controller.panByPixels(100, 50, Map.Animation.NONE);
        assertNear(new PointF(300, 250), controller.geoToScreen(before));

        // Dragging from (300, 250) to (400, 300) shifts the map back by (100, 50), so the original
        // centre returns.
        controller.panByPoints(new PointF(300, 250), new PointF(400, 300));
        assertNear(before, controller.getCenter());
    }

    @Test
    public void zoomAroundKeepsThePointUnderTheAnchor() {
        MapViewImpl controller = openController(new Transforms());
        PointF anchor = new PointF(600, 450);
        GeoCoordinate underAnchor = controller.screenToGeo(anchor);

        controller.zoomAround(14, anchor, Map.Animation.NONE);
        assertEquals(14.0, controller.getZoom(), 0.0);
        // The coordinate that was under (600, 450) before the zoom stays under it afterwards,
        // within a pixel.
        assertNear(anchor, controller.geoToScreen(underAnchor));
    }

    @Test
    public void schemeAndLanguages() {
        MapViewImpl controller = openController(new Transforms());
        final List<String> changes = new ArrayList<String>();
        controller.addSchemeChangedListener(changes::add);

        controller.setScheme("terrain.day");
        // Setting the same scheme again notifies no listener, so changes holds a single entry.
        controller.setScheme("terrain.day");
        assertEquals("terrain.day", controller.getScheme());
        assertEquals(List.of("terrain.day"), changes);
        assertTrue(controller.getAvailableSchemes().contains("terrain.day"));
        controller.setScheme("normal.day");

        assertTrue(controller.setPrimaryLanguage(Locale.FRENCH));
        assertTrue(controller.setSecondaryLanguage(Locale.ITALIAN));
        // Languages are stored as three-letter codes: French gives fra and Italian gives ita.
        assertEquals("fra", controller.getPrimaryLanguage());
        assertEquals("ita", controller.getSecondaryLanguage());
        // A null secondary language is accepted and clears it to an empty string.
        assertTrue(controller.setSecondaryLanguage(null));
        assertEquals("", controller.getSecondaryLanguage());
        Locale.setDefault(Locale.JAPAN);
        // The device language is read when useDeviceLanguage is called, so the Japanese default
        // set just before gives jpn.
        assertTrue(controller.useDeviceLanguage());
        assertEquals("jpn", controller.getPrimaryLanguage());
    }

    @Test
    public void positionIndicatorIsMadeOncePerMap() {
        MapViewImpl controller = openController(new Transforms());

        assertNotNull(controller.getPositionIndicator());
        // Repeated calls return the same indicator object.
        assertSame(controller.getPositionIndicator(), controller.getPositionIndicator());
    }
}
