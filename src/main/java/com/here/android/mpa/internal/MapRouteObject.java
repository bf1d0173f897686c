/*
 * Map object state for a route: its bounding box is the route's own, and it can hold a
 * RouteAdapter.
 */
package com.here.android.mpa.internal;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.routing.Route;

/**
 * State of a MapRoute; it covers the route's bounding box.
 */
public class MapRouteObject extends MapObjectImpl {
    private final Route route;
    /**
     * Null until setRouteAdapter is called; it is read and written only from within this package.
     */
    private RouteAdapter routeAdapter;

    public MapRouteObject(Route route) {
        this.route = route;
    }

    RouteAdapter getRouteAdapter() {
        return routeAdapter;
    }

    void setRouteAdapter(RouteAdapter routeAdapter) {
        this.routeAdapter = routeAdapter;
    }

    @Override
    public GeoBoundingBox getBoundingBox() {
        return route.getBoundingBox();
    }
}
