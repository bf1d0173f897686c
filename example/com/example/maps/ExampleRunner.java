package com.example.maps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.here.android.mpa.stubs.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts the example activity with the service and native stand-ins running, and waits until
 * the services have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        // The stubs.native system property must name the native library file; without it, loading
        // fails.
        System.load(System.getProperty("stubs.native"));
        ServiceStandIn services = ServiceStandIn.start();

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 60000;
        int seen = -1;
        // Ends only when all three flags are set and the request count did not change over one
        // half-second sleep; seen starts at -1, so at least one pass always runs.
        while (!(activity.placeAnswered && activity.routeAnswered && activity.bubbleShown) || seen != services.requests().size()) {
            if (System.currentTimeMillis() > deadline) {
                fail("after 60 s still waiting for:" + (activity.placeAnswered ? "" : " the place")
                        + (activity.routeAnswered ? "" : " the route") + (activity.bubbleShown ? "" : " the info bubble")
                        + (seen == services.requests().size() ? "" : " the tile requests to end"));
            }
            seen = services.requests().size();
            Thread.sleep(500);
            // Runs the tasks queued on the main looper, where the posted callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }

        Set<String> tiles = new HashSet<String>();
        for (String request : services.requests()) {
            if (request.startsWith("/maptile/")) {
                // The query is cut off, so the same tile fetched twice with different parameters
                // counts once.
                tiles.add(request.substring(0, request.indexOf('?')));
            }
        }
        ExampleActivity.print("tiles loaded from the tile service: " + tiles.size());
    }
}
