/*
 * Wraps a routing Route as a map object whose state is a MapRouteObject built from the same route.
 */
package com.here.android.mpa.mapping;

import com.here.android.mpa.internal.MapRouteObject;
import com.here.android.mpa.routing.Route;

/**
 * A calculated route drawn on the map.
 */
public class MapRoute extends MapObject {
    public enum RenderType {
        PRIMARY,
        SECONDARY
    }

    private final Route route;

    public MapRoute(Route route) {
        super(new MapRouteObject(route));
        this.route = route;
    }

    @Override
    public Type getType() {
        return Type.ROUTE;
    }

    public Route getRoute() {
        return route;
    }

    public RenderType getRenderType() {
        // Always PRIMARY; SECONDARY is never returned.
        return RenderType.PRIMARY;
    }
}
