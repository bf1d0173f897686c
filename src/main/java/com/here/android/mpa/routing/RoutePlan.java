package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints of a route, in travel order, and the options to route them with.
 */
public class RoutePlan {
    private final List<GeoCoordinate> waypoints;
    private RouteOptions routeOptions;

    public RoutePlan() {
        waypoints = new ArrayList<GeoCoordinate>();
        routeOptions = new RouteOptions();
    }

    /**
     * Copies the waypoint list; the route options are shared with the original.
     */
    public RoutePlan(RoutePlan other) {
        waypoints = new ArrayList<GeoCoordinate>(other.waypoints);
        routeOptions = other.routeOptions;
    }

    public void addWaypoint(GeoCoordinate waypoint) {
        waypoints.add(waypoint);
    }

    public int getWaypointCount() {
        return waypoints.size();
    }

    public GeoCoordinate getWaypointAt(int index) {
        return waypoints.get(index);
    }

    public void setRouteOptions(RouteOptions routeOptions) {
        this.routeOptions = routeOptions;
    }

    public RouteOptions getRouteOptions() {
        return routeOptions;
    }
}
