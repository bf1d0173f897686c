package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.util.Collections;
import java.util.List;

/**
 * Puts a MapRoute on the view as one ROUTE object that shares the route's MapRouteObject, so hits
 * on it map back to the MapRoute. One adapter per route, made on first use.
 */
public class RouteAdapter {
    private final MapRoute mapRoute;
    private final List<MapObject> mapObjects;
    private int color;

    private RouteAdapter(MapRoute mapRoute, MapRouteObject routeObject) {
        this.mapRoute = mapRoute;
        this.mapObjects = Collections.<MapObject>singletonList(new MapObject(routeObject) {
            @Override
            public Type getType() {
                return Type.ROUTE;
            }
        });
    }

    static RouteAdapter forRoute(MapRoute route) {
        MapRouteObject routeObject = (MapRouteObject) MapObjectImpl.forObject(route);
        if (routeObject.getRouteAdapter() == null) {
            routeObject.setRouteAdapter(new RouteAdapter(route, routeObject));
        }
        return routeObject.getRouteAdapter();
    }

    static MapRoute toMapRoute(RouteAdapter adapter) {
        return adapter.mapRoute;
    }

    List<MapObject> getMapObjects() {
        return mapObjects;
    }

    /**
     * True until a colour has been given.
     */
    boolean needsColorUpdate() {
        return color == 0;
    }

    void setColor(int color) {
        this.color = color;
    }
}
