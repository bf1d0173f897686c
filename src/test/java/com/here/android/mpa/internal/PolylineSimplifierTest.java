/*
 * Checks PolylineSimplifier on paths built from screen pixels of an 800 by 600 map, so its
 * tolerance is measured in pixels through the map's projection. simplify fills the given list and
 * returns how many points it kept. One case is an L shape whose straight-run points drop out. The
 * other shows that a point 3 pixels off a line survives tolerance 2 but not 4, and that tolerance
 * 0 keeps all points.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PolylineSimplifierTest {
    @Test
    public void keepsTheCornerOfAnLAndDropsCollinearPoints() {
        MapViewImpl controller = TestSupport.openMap(800, 600).getMapController();
        List<GeoCoordinate> path = new ArrayList<GeoCoordinate>();
        float[][] screen = { { 100, 100 }, { 250, 100 }, { 400, 100 }, { 400, 300 }, { 400, 500 } };
        for (float[] point : screen) {
            path.add(controller.screenToGeo(new PointF(point[0], point[1])));
        }
        List<GeoCoordinate> simplified = new ArrayList<GeoCoordinate>();

        // With tolerance 2, (250,100) lies on the line from (100,100) to (400,100), and (400,300)
        // lies on the line from there to (400,500). That leaves only the two ends and the corner
        // at (400,100).
        int kept = PolylineSimplifier.simplify(2.0, controller.getProjection(), new GeoPolyline(path), simplified);

        assertEquals(3, kept);
        assertEquals(List.of(path.get(0), path.get(2), path.get(4)), simplified);
    }

    @Test
    public void toleranceIsAScreenDistanceAndZeroKeepsEveryPoint() throws Exception {
        final MapViewImpl controller = TestSupport.openMap(800, 600).getMapController();
        final List<GeoCoordinate> path = new ArrayList<GeoCoordinate>();
        float[][] screen = { { 100, 100 }, { 250, 103 }, { 400, 100 } };
        for (float[] point : screen) {
            path.add(controller.screenToGeo(new PointF(point[0], point[1])));
        }

        // The middle point lies 3 pixels off the line, more than the tolerance of 2.
        assertEquals(3, PolylineSimplifier.simplify(2.0, controller.getProjection(), new GeoPolyline(path), new ArrayList<GeoCoordinate>()));
        // Tolerance 4 exceeds the 3-pixel offset, so only the two end points stay.
        assertEquals(2, PolylineSimplifier.simplify(4.0, controller.getProjection(), new GeoPolyline(path), new ArrayList<GeoCoordinate>()));
        // This runs on its own thread with a 10-second limit, so a zero tolerance that never
        // returns fails the test instead of hanging it.
        Future<Integer> kept = Executors.newSingleThreadExecutor().submit(
                () -> PolylineSimplifier.simplify(0, controller.getProjection(), new GeoPolyline(path), new ArrayList<GeoCoordinate>()));
        assertEquals(3, (int) kept.get(10, TimeUnit.SECONDS));
    }
}
