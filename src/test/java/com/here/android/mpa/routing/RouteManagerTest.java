package com.here.android.mpa.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.internal.GeoMath;
import com.here.android.mpa.internal.LocaleProvider;
import com.here.android.mpa.internal.MapSettings;
import com.here.android.mpa.internal.TestSupport;
import com.here.android.mpa.stubs.ServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {
    private ServiceStandIn services;
    private final Outcome outcome = new Outcome();

    static class Outcome implements RouteManager.Listener {
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        final List<RouteManager.Error> errors = new CopyOnWriteArrayList<RouteManager.Error>();
        volatile List<RouteResult> results;

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void onCalculateRouteFinished(RouteManager.Error error, List<RouteResult> results) {
            this.results = results;
            errors.add(error);
        }
    }

    @Before
    public void setUp() {
        services = TestSupport.services();
    }

    private static RoutePlan plan(RouteOptions options, double... latLons) {
        RoutePlan plan = new RoutePlan();
        // The numbers are read two at a time as latitude then longitude; an odd count indexes past
        // the end.
        for (int i = 0; i < latLons.length; i += 2) {
            plan.addWaypoint(new GeoCoordinate(latLons[i], latLons[i + 1]));
        }
        plan.setRouteOptions(options);
        return plan;
    }

    private RouteManager.Error calculate(RoutePlan plan) {
        // The immediate return must be NONE. The route's own outcome arrives later through the
        // listener, so this waits for the first error entry and returns it.
        assertEquals(RouteManager.Error.NONE, new RouteManager().calculateRoute(plan, outcome));
        TestSupport.until("route answer", () -> !outcome.errors.isEmpty());
        return outcome.errors.get(0);
    }

    private String lastRoutingRequest() {
        List<String> requests = services.requests();
        // Searching from the end makes the newest routing request win over earlier ones and over
        // other service calls.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith("/routing/")) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no routing request");
    }

    @Test
    public void routeThroughTwoWaypoints() {
        assertEquals(RouteManager.Error.NONE, calculate(plan(new RouteOptions(), 52.50, 13.30, 52.52, 13.34)));

        assertEquals(1, outcome.results.size());
        Route route = outcome.results.get(0).getRoute();
        assertEquals(Math.round(GeoMath.distanceMeters(52.50, 13.30, 52.52, 13.34)), route.getLength());
        assertEquals(2, route.getRouteGeometry().size());
        assertEquals(52.52, route.getBoundingBox().getTopLeft().getLatitude(), 1e-9);
        assertTrue(outcome.results.get(0).getViolatedOptions().isEmpty());
        // Progress is reported exactly twice, at 0 and at 100.
        assertEquals(List.of(0, 100), outcome.progress);
    }

    @Test
    public void optionsGoIntoTheRequest() {
        RouteOptions options = new RouteOptions();
        options.setTollRoadsAllowed(false);
        options.setTunnelsAllowed(false);
        options.setCarpoolAllowed(true);
        // Three routes means two alternatives, so the query carries alternatives=2 and three
        // results come back.
        options.setRouteCount(3);
        // Calendar months count from 0, so 11 is December. The query shows this local time with no
        // zone.
        options.setTime(new GregorianCalendar(2026, 11, 24, 8, 30, 5).getTime(), RouteOptions.TimeType.DEPARTURE);

        assertEquals(RouteManager.Error.NONE, calculate(plan(options, 52.50, 13.30, 52.52, 13.34)));

        assertEquals(3, outcome.results.size());
        String request = lastRoutingRequest();
        assertTrue(request, request.contains("&alternatives=2&"));
        assertTrue(request, request.contains("&departure=2026-12-24T08:30:05&"));
        // The mode lists type, transport and traffic. Each forbidden feature then adds name:-2,
        // comma-separated.
        assertTrue(request, request.contains("&mode=fastest;carHOV;traffic:disabled;tollroad:-2,tunnel:-2&"));
        assertTrue(request, request.contains("waypoint0=geo!52.5,13.3&waypoint1=geo!52.52,13.34&"));
    }

    @Test
    public void pedestrianShortestRouteHasNoRestrictionsByDefault() {
        RouteOptions options = new RouteOptions();
        options.setTransportMode(RouteOptions.TransportMode.PEDESTRIAN);
        options.setRouteType(RouteOptions.Type.SHORTEST);
        // Under a Turkish default locale, lowercasing by default rules would spoil "pedestrian",
        // so the expected mode text shows the request does not depend on the device locale. The
        // finally block restores the locale for the other tests.
        Locale deviceLocale = Locale.getDefault();
        // Its lowercase of "I" is a dotless i.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            calculate(plan(options, 52.50, 13.30, 52.52, 13.34));
        } finally {
            Locale.setDefault(deviceLocale);
        }

        String request = lastRoutingRequest();
        assertTrue(request, request.contains("&mode=shortest;pedestrian;traffic:disabled&"));
        // Default options add no alternatives, no departure and no restriction list.
        assertTrue(request, !request.contains("alternatives") && !request.contains("departure"));
    }

    @Test
    public void languageIsTheDeviceTagOrTheLanguagesOwnCode() {
        MapSettings settings = MapSettings.getDefaultInstance();
        // With the device locale's own code in the settings, the request carries the full language
        // tag. With "deu" it carries the short code de.
        settings.set(MapSettings.PRIMARY_LANG_KEY, LocaleProvider.toLanguageCode(Locale.getDefault()));
        calculate(plan(new RouteOptions(), 52.50, 13.30, 52.52, 13.34));
        String request = lastRoutingRequest();
        assertTrue(request, request.contains("&language=" + Locale.getDefault().toLanguageTag() + "&"));

        // Clearing makes calculate wait for the second answer instead of returning the first one
        // again.
        outcome.errors.clear();
        settings.set(MapSettings.PRIMARY_LANG_KEY, "deu");
        calculate(plan(new RouteOptions(), 52.50, 13.30, 52.52, 13.34));
        request = lastRoutingRequest();
        assertTrue(request, request.contains("&language=de&"));
    }

    @Test
    public void crossingAnExcludedFeatureIsReportedAsViolation() {
        RouteOptions options = new RouteOptions();
        options.setTollRoadsAllowed(false);

        // The straight line crosses the toll road area of roads.json.
        assertEquals(RouteManager.Error.VIOLATES_OPTIONS, calculate(plan(options, 52.57, 13.20, 52.57, 13.30)));

        assertEquals(1, outcome.results.size());
        // The route is still returned, with exactly the toll-road option listed as violated.
        assertEquals(EnumSet.of(RouteResult.ViolatedOption.AVOID_TOLL_ROADS), outcome.results.get(0).getViolatedOptions());
    }

    @Test
    public void disconnectedGraphComesFromTheErrorBody() {
        assertEquals(RouteManager.Error.GRAPH_DISCONNECTED, calculate(plan(new RouteOptions(), 52.43, 13.35, 52.43, 13.45)));
        assertTrue(outcome.results.isEmpty());
    }

    @Test
    public void missingCredentialsAreInvalidCredentials() {
        // An empty app id is enough to get INVALID_CREDENTIALS.
        MapSettings.getDefaultInstance().set(MapSettings.APP_ID_KEY, "");

        assertEquals(RouteManager.Error.INVALID_CREDENTIALS, calculate(plan(new RouteOptions(), 52.50, 13.30, 52.52, 13.34)));
    }

    @Test
    public void unparseableErrorBodyIsACorruptedRoute() throws Exception {
        byte[] body = "<html>gateway timeout</html>".getBytes(StandardCharsets.UTF_8);

        // A body that is not JSON maps to ROUTE_CORRUPTED instead of throwing.
        assertEquals(RouteManager.Error.ROUTE_CORRUPTED, new RestRouteTask().parseErrorResult(body).getRouteError());
    }

    @Test
    public void cancelReportsRoutingCancelledOnly() throws Exception {
        // The request waits here until after the cancel, which a fast answer could otherwise beat.
        List<Runnable> held = new ArrayList<Runnable>();
        // The AsyncTask executor now only collects tasks into held, so nothing has run when cancel
        // is called.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        RouteManager manager = new RouteManager();
        manager.calculateRoute(plan(new RouteOptions(), 52.50, 13.30, 52.52, 13.34), outcome);
        // cancel reports ROUTING_CANCELLED at once. Running the held task afterwards must add no
        // second report.
        manager.cancel();

        assertEquals(List.of(RouteManager.Error.ROUTING_CANCELLED), outcome.errors);
        for (Runnable task : held) {
            task.run();
        }
        // A condition that is true at once runs the main looper one pass, delivering anything the
        // late task posted.
        TestSupport.until("nothing more", () -> true);
        assertEquals(List.of(RouteManager.Error.ROUTING_CANCELLED), outcome.errors);
    }
}
