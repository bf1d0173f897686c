/*
 * Robolectric tests of map objects on an 800 x 600 map: hit testing of markers and routes at
 * points and in rectangles, containers and object groups, and the info bubble shown over a marker.
 * Markers are placed by converting screen points to geo coordinates, so the expected hits are
 * stated in pixels. Bubble tests install an adapter that makes 100 x 50 content, then find the
 * bubble as an InfoBubble child of the view; a null result means that no bubble is attached.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.RestJsonParser;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RoutePlan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.BitSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapObjectsTest {
    private MapViewImpl2 view;
    private MapViewImpl controller;

    @Before
    public void setUp() {
        view = TestSupport.openMap(800, 600);
        controller = view.getMapController();
    }

    /** A 20 x 30 marker at the screen point. */
    private MapMarker markerAt(float x, float y) {
        return new MapMarker(controller.screenToGeo(new PointF(x, y)), new Image(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));
    }

    private List<ViewObject> at(float x, float y) {
        return controller.getViewObjectsAt(new PointF(x, y));
    }

    private static MotionEvent touch(float x, float y) {
        // A bare ACTION_DOWN with zero times, which is all the controller needs to decide whether
        // a touch lands on the bubble.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    private InfoBubble bubble() {
        // Scans the view's current children, so the result shows whether a bubble is attached at
        // this moment.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof InfoBubble) {
                return (InfoBubble) view.getChildAt(i);
            }
        }
        return null;
    }

    /** Gives every marker a 100 x 50 info view. */
    private void useBubbleAdapter() {
        // Builds fresh content on each call; its minimum size is the 100 x 50 that the bubble size
        // checks build on.
        controller.setInfoBubbleAdapter(marker -> {
            View content = new View(RuntimeEnvironment.getApplication());
            content.setMinimumWidth(100);
            content.setMinimumHeight(50);
            return content;
        });
    }

    @Test
    public void markerIsFoundAtItsScreenPoint() {
        MapMarker marker = markerAt(200, 150);

        assertTrue(controller.addMapObject(marker));

        // Shown at every zoom of the map.
        BitSet zooms = new BitSet();
        // BitSet.set(2, 21) excludes its end, setting bits 2 through 20, so the marker's zoom
        // flags must cover levels 2 to 20.
        zooms.set(2, 21);
        assertEquals(zooms, MapObjectImpl.forObject(marker).getZoomFlags());
        // (205, 160) falls inside the marker's 20 x 30 icon around its point, while (240, 150), 40
        // pixels to the right, falls outside it.
        assertEquals(List.of(marker), at(205, 160));
        assertTrue(at(240, 150).isEmpty());
        controller.removeMapObject(marker);
        // After removal the same point yields no objects.
        assertTrue(at(200, 150).isEmpty());
    }

    @Test
    public void containerChildrenReachTheMapAlsoWhenAddedLater() {
        MapContainer container = new MapContainer();
        MapMarker early = markerAt(100, 100);
        MapMarker late = markerAt(600, 400);
        container.addMapObject(early);

        // early joins the container before the container is on the map and late joins after; both
        // must become hittable, so a child added to a container already on the map reaches the map
        // too.
        controller.addMapObject(container);
        container.addMapObject(late);

        assertEquals(List.of(early), at(100, 100));
        assertEquals(List.of(late), at(600, 400));
        container.removeMapObject(late);
        assertTrue(at(600, 400).isEmpty());
        // A container inside a container is refused, so addMapObject returns false.
        assertFalse(container.addMapObject(new MapContainer()));
    }

    @Test
    public void routeIsFoundInARectAsTheMapRoute() {
        GeoCoordinate from = controller.screenToGeo(new PointF(100, 100));
        GeoCoordinate to = controller.screenToGeo(new PointF(300, 200));
        // A two-point route shape, each point as "lat,lon", taken from the screen points (100,
        // 100) and (300, 200).
        String json = "{\"shape\":[\"" + from.getLatitude() + "," + from.getLongitude() + "\",\"" + to.getLatitude() + ","
                + to.getLongitude() + "\"],\"summary\":{\"distance\":1,\"travelTime\":1}}";
        // The internal REST route is parsed from the JSON and wrapped in a public Route with an
        // empty RoutePlan before it becomes a MapRoute.
        MapRoute route = new MapRoute(new Route(new RoutePlan(),
                RestJsonParser.getInstance().parse(json, com.here.android.mpa.internal.restrouting.Route.class)));

        controller.addMapObject(route);

        // Taken as x, y, width, height, the 10 x 10 box at (150, 120) crosses the segment, which
        // is at y 125 when x is 150; the box at (500, 400) is far from it.
        assertEquals(List.of(route), controller.getViewObjectsIn(new ViewRect(150, 120, 10, 10)));
        assertTrue(controller.getViewObjectsIn(new ViewRect(500, 400, 10, 10)).isEmpty());
        controller.removeMapObject(route);
        assertTrue(controller.getViewObjectsIn(new ViewRect(150, 120, 10, 10)).isEmpty());
    }

    @Test
    public void groupKeepsZOrderSyncsVisibilityAndClears() {
        MapContainer container = new MapContainer();
        // forObject gives the internal implementation, which for a MapContainer the cast expects
        // to be a MapObjectGroup.
        MapObjectGroup group = (MapObjectGroup) MapObjectImpl.forObject(container);
        MapMarker top = markerAt(100, 100);
        MapMarker bottom = markerAt(200, 200);
        top.setZIndex(7);
        bottom.setZIndex(1);
        group.add(top);
        group.add(bottom);
        // getObjects orders by z-index, so bottom (1) comes before top (7) even though it was
        // added second.
        assertEquals(List.of(bottom, top), group.getObjects());

        controller.addMapObject(container);
        group.setGroupVisible(false);
        MapMarker added = markerAt(300, 300);
        group.add(added);
        assertFalse(MapObjectImpl.forObject(top).isVisible());
        assertFalse(MapObjectImpl.forObject(added).isVisible());
        // A member added while the group is hidden comes in hidden with z-index 0; after
        // container.setZIndex(4), top reports 4, so the container's z-index is passed on to its
        // members.
        assertEquals(0, added.getZIndex());

        container.setZIndex(4);
        assertEquals(4, top.getZIndex());
        // clear reports true and leaves the group with no objects.
        assertTrue(group.clear());
        assertTrue(group.getObjects().isEmpty());
        assertTrue(group.remove(top));
    }

    @Test
    public void infoBubbleShowsAboveTheMarkerAndTakesTouchesInside() {
        useBubbleAdapter();
        MapMarker marker = markerAt(400, 300);
        controller.addMapObject(marker);

        marker.showInfoBubble();

        assertTrue(marker.isInfoBubbleVisible());
        InfoBubble bubble = bubble();
        // 100 x 50 content with padding 8 and border 1, centred over the marker; the arrow
        // spans the 15 pixels below the body.
        assertEquals(117, bubble.getWidth());
        assertEquals(67, bubble.getHeight());
        assertEquals(400, (bubble.getLeft() + bubble.getRight()) / 2.0, 1.0);
        // The bottom sits 15 pixels above the marker point at y 300, so at 285.
        assertEquals(300 - 15, bubble.getBottom(), 1.0);
        // As a hardware-drawn view is: on a canvas of its own, with nothing saved.
        bubble.draw(new Canvas(Bitmap.createBitmap(117, 67, Bitmap.Config.ARGB_8888)));
        // The body spans about y 218 to 285, so (400, 250) is inside it and the controller
        // consumes the touch; (400, 290) lies between the body and the marker point and is not
        // consumed.
        assertTrue(controller.onTouchEvent(touch(400, 250)));
        assertFalse(controller.onTouchEvent(touch(400, 290)));

        marker.hideInfoBubble();
        assertFalse(marker.isInfoBubbleVisible());
        assertNull(bubble());
        // Once the bubble is hidden, the same touch is no longer consumed.
        assertFalse(controller.onTouchEvent(touch(400, 250)));
    }

    @Test
    public void onlyTheMarkerWhoseBubbleShowsReportsItAndRemovalHidesOnlyItsOwn() {
        useBubbleAdapter();
        MapMarker first = markerAt(200, 300);
        MapMarker second = markerAt(600, 300);
        controller.addMapObject(first);
        controller.addMapObject(second);

        // Only one bubble shows at a time; showing second's leaves first reporting no bubble.
        first.showInfoBubble();
        second.showInfoBubble();
        assertFalse(first.isInfoBubbleVisible());
        assertTrue(second.isInfoBubbleVisible());

        // Removing first leaves second's bubble showing, and first, now off the map, cannot show a
        // bubble again.
        controller.removeMapObject(first);
        first.showInfoBubble();
        assertTrue(second.isInfoBubbleVisible());
        assertFalse(first.isInfoBubbleVisible());
        controller.removeMapObject(second);
        // Removing the marker whose bubble shows also hides the bubble and detaches it from the
        // view.
        assertFalse(second.isInfoBubbleVisible());
        assertNull(bubble());
    }

    @Test
    public void shownBubbleFollowsItsMovedMarkerOnTheNextFrame() {
        useBubbleAdapter();
        MapMarker marker = markerAt(400, 300);
        controller.addMapObject(marker);
        marker.showInfoBubble();

        marker.setCoordinate(controller.screenToGeo(new PointF(200, 250)));
        // The drawn frame places the bubble over the marker's new point (200, 250): centre x 200
        // and bottom 235.
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));

        assertEquals(200, (bubble().getLeft() + bubble().getRight()) / 2.0, 1.0);
        assertEquals(250 - 15, bubble().getBottom(), 1.0);

        // An animated move hides the bubble while it runs and shows it and its content after.
        controller.setCenter(controller.screenToGeo(new PointF(300, 250)), Map.Animation.LINEAR);
        // One second of looper time lets the LINEAR animation finish, after which the bubble and
        // its content must both be visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bubble().getVisibility());
        assertEquals(View.VISIBLE, bubble().getContentView().getVisibility());
        // Centring on the point that was at (300, 250) shifts the content 100 pixels right and 50
        // down, taking the marker from (200, 250) to (300, 300), hence a bubble centre of 300.
        assertEquals(300, (bubble().getLeft() + bubble().getRight()) / 2.0, 1.0);
    }

    @Test
    public void hidingAContainerHidesItsMembersFromHits() {
        MapContainer container = new MapContainer();
        MapMarker marker = markerAt(550, 300);
        container.addMapObject(marker);
        controller.addMapObject(container);

        container.setVisible(false);

        // Hiding the container hides its member, which then drops out of hit tests.
        assertFalse(MapObjectImpl.forObject(marker).isVisible());
        assertTrue(at(550, 300).isEmpty());
    }

    @Test
    public void withoutAnAdapterNoBubbleShows() {
        MapMarker marker = markerAt(400, 300);
        controller.addMapObject(marker);

        marker.showInfoBubble();

        // With no adapter set there is no content to show, so the marker reports no bubble and
        // nothing is attached.
        assertFalse(marker.isInfoBubbleVisible());
        assertNull(bubble());
    }
}
