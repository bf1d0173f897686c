/*
 * Builds a one-screen demo that drives the map library end to end. It signals through three
 * volatile flags when each asynchronous part has finished, so a harness can poll them. onCreate
 * stores the application context and credentials, creates the view and its controller, and wires
 * them together. It then centres the map, adds a tile overlay and starts the marker, place and
 * route work. The info bubble is shown after the first layout pass, while the place and route
 * answer through listeners; each of these three paths ends by setting its flag.
 */
package com.example.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.internal.ApplicationHolder;
import com.here.android.mpa.internal.GestureListener;
import com.here.android.mpa.internal.InfoBubble;
import com.here.android.mpa.internal.MapSettings;
import com.here.android.mpa.internal.MapViewImpl;
import com.here.android.mpa.internal.MapViewImpl2;
import com.here.android.mpa.internal.PlaceRequestImpl;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.RouteManager;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.Place;
import com.here.android.mpa.search.ResultListener;
import com.nokia.maps.Version;

import java.util.List;

/**
 * What an app does with the library: a map of central Berlin with a marker and its info bubble,
 * a terrain overlay, the details of a place and a route drawn on the map.
 */
public class ExampleActivity extends Activity {
    /**
     * Marker position, map centre and first route waypoint.
     */
    private static final GeoCoordinate BERLIN = new GeoCoordinate(52.5163, 13.3777);
    /**
     * Opaque place identifier, passed unchanged to the place request.
     */
    private static final String GATE_PLACE_ID = "276u33db-8097f3194e4b411081b761ea9a366776";

    /** The map view is meant to be subclassed by the app. */
    static class ExampleMapView extends MapViewImpl2 {
        ExampleMapView(Context context) {
            super(context);
        }
    }

    private MapViewImpl2 mapView;
    /**
     * Controller driven by mapView; every map call in this class goes through it, so it must be
     * wired up in onCreate before any of them.
     */
    private MapViewImpl map;
    /**
     * Kept in a field because BaseRequest.execute holds the listener only through a WeakReference,
     * so a listener created inline could be collected before the answer arrives.
     */
    private final ResultListener<Place> placeListener = new ResultListener<Place>() {
        @Override
        public void onCompleted(Place place, ErrorCode error) {
            // The place is read only when the error is NONE; on any other code only the error is
            // printed.
            print(error == ErrorCode.NONE
                    ? "place: " + place.getName() + ", " + place.getLocation().getAddress()
                    : "place failed: " + error);
            // Set after printing, so a poller that sees the flag has already got the result line.
            placeAnswered = true;
        }
    };
    /**
     * Polled by ExampleRunner, which keeps waiting until all three flags are true.
     */
    volatile boolean placeAnswered;
    volatile boolean routeAnswered;
    volatile boolean bubbleShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: PositioningManager and BitmapRequest read the context back from
        // ApplicationHolder.
        ApplicationHolder.init(this);
        MapSettings settings = MapSettings.getInstance(this);
        // Both credentials are stored before any map, place or route object is created below.
        settings.set(MapSettings.APP_ID_KEY, "example-app-id");
        settings.set(MapSettings.APP_TOKEN_KEY, "example-app-code");
        print("library " + Version.getVersion() + ", native " + new Version().getNativeVersion());

        mapView = new ExampleMapView(this);
        mapView.setViewOptions(256, null);
        map = new MapViewImpl();
        // The two are linked both ways: the controller takes the view's event handler as its
        // engine, and then the view attaches the controller.
        map.setEngine(mapView.getEventHandler());
        mapView.attachController(map);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(mapView);
        setContentView(layout);

        // No animation, so the centre and zoom printed on the next line are already the final
        // ones.
        map.moveTo(BERLIN, Map.Animation.NONE, 14);
        print("map centre: " + map.getCenter().getLatitude() + ", " + map.getCenter().getLongitude() + " at zoom " + map.getZoom());
        // Adds a terrain tile overlay built from a URL template; its tile requests are the ones
        // ExampleRunner later counts under /maptile/.
        map.addOverlay(new GestureListener("https://SERVER-NUMBER.aerial.maps.api.here.com/maptile/2.1/maptile/newest/"
                + "terrain.day/ZOOM/COL/ROW/256/png8?app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN", "terrain", 1));
        // Marker and adapter are set up now, but the bubble is shown only once the view has been
        // laid out.
        showMarkerOnceLaidOut();

        // The place lookup and the route calculation run side by side; neither waits for the
        // other.
        new PlaceRequestImpl(GATE_PLACE_ID).execute(placeListener);
        calculateRoute();
    }

    /**
     * Makes a solid red 24 x 24 marker icon, registers the bubble adapter and adds the marker. It
     * defers showInfoBubble to the first global layout, so the view has a size when the bubble is
     * placed and its bounds are logged.
     */
    private void showMarkerOnceLaidOut() {
        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        final MapMarker marker = new MapMarker(BERLIN, new Image(icon));
        // Registered before the bubble is shown, so the bubble takes its content from here. The
        // same text view is produced for any marker, since the argument is ignored.
        map.setInfoBubbleAdapter(new Map.InfoBubbleAdapter() {
            @Override
            public View getInfoContents(MapMarker shown) {
                TextView text = new TextView(ExampleActivity.this);
                text.setText("Brandenburger Tor");
                return text;
            }
        });
        map.addMapObject(marker);
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the bubble is shown on the first layout pass only and not on
                // every later one.
                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                marker.showInfoBubble();
                // Searches the view's children for the InfoBubble to log its bounds. If none is
                // found, nothing is printed, but the flag is still set.
                for (int i = 0; i < mapView.getChildCount(); i++) {
                    View child = mapView.getChildAt(i);
                    if (child instanceof InfoBubble) {
                        print("map " + mapView.getWidth() + " x " + mapView.getHeight() + ", info bubble at ["
                                + child.getLeft() + ", " + child.getTop() + ", " + child.getRight() + ", " + child.getBottom() + "]");
                    }
                }
                bubbleShown = true;
            }
        });
    }

    /**
     * Plans a route between two points in central Berlin with default options, and draws the first
     * result on the map.
     */
    private void calculateRoute() {
        RoutePlan plan = new RoutePlan();
        plan.addWaypoint(BERLIN);
        plan.addWaypoint(new GeoCoordinate(52.5251, 13.3694));
        plan.setRouteOptions(new RouteOptions());
        new RouteManager().calculateRoute(plan, new RouteManager.Listener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCalculateRouteFinished(RouteManager.Error error, List<RouteResult> results) {
                if (error == RouteManager.Error.NONE) {
                    // Only the first of the results is drawn.
                    MapRoute route = new MapRoute(results.get(0).getRoute());
                    map.addMapObject(route);
                    print("route: " + route.getRoute().getLength() + " m through "
                            + route.getRoute().getRouteGeometry().size() + " points");
                } else {
                    print("route failed: " + error);
                }
                // Set on success and on failure alike, so the runner stops waiting either way.
                routeAnswered = true;
            }
        });
    }

    /**
     * The fixed prefix makes the demo's lines easy to find in mixed test output.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
