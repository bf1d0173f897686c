package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * One calculated route, built from a route of the routing service's response.
 */
public class Route {
    public enum TrafficPenaltyMode {
        DISABLED
    }

    private final RoutePlan routePlan;
    private final com.here.android.mpa.internal.restrouting.Route restRoute;

    public Route(RoutePlan routePlan, com.here.android.mpa.internal.restrouting.Route restRoute) {
        this.routePlan = routePlan;
        this.restRoute = restRoute;
    }

    public RoutePlan getRoutePlan() {
        return routePlan;
    }

    /**
     * Length in meters, as given by the route summary.
     */
    public int getLength() {
        return restRoute.getSummary().getDistance();
    }

    /**
     * The route's shape points, in order.
     */
    public List<GeoCoordinate> getRouteGeometry() {
        List<GeoCoordinate> geometry = new ArrayList<GeoCoordinate>();
        for (String point : restRoute.getShape()) {
            String[] parts = point.split(",");
            geometry.add(new GeoCoordinate(Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim())));
        }
        return geometry;
    }

    /**
     * The smallest box holding every shape point, or null when the route has no shape.
     */
    public GeoBoundingBox getBoundingBox() {
        List<GeoCoordinate> geometry = getRouteGeometry();
        if (geometry.isEmpty()) {
            return null;
        }
        double north = -90.0;
        double south = 90.0;
        double west = 180.0;
        double east = -180.0;
        for (GeoCoordinate point : geometry) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }
}
