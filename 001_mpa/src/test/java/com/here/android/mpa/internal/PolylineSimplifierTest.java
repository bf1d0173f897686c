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

        int kept = PolylineSimplifier.simplify(2.0, controller.getProjection(), new GeoPolyline(path), simplified);

        assertEquals(3, kept);
        assertEquals(List.of(path.get(0), path.get(2), path.get(4)), simplified);
    }
}
