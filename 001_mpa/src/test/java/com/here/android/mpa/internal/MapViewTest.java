package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    @Test
    public void moveToReachesControllerAndTransformListeners() {
        MapViewImpl controller = TestSupport.openMap(800, 600).getMapController();
        final List<MapState> ends = new ArrayList<MapState>();
        controller.addTransformListener(new Map.OnTransformListener() {
            @Override
            public void onMapTransformStart() {
            }

            @Override
            public void onMapTransformEnd(MapState mapState) {
                ends.add(mapState);
            }
        });

        controller.moveTo(new GeoCoordinate(52.52, 13.405), Map.Animation.NONE, 14);

        assertEquals(52.52, controller.getCenter().getLatitude(), 1e-9);
        assertEquals(13.405, controller.getCenter().getLongitude(), 1e-9);
        assertEquals(1, ends.size());
        assertEquals(52.52, ends.get(0).getCenter().getLatitude(), 1e-9);
        assertEquals(14.0, ends.get(0).getZoomLevel(), 0.0);
    }
}
