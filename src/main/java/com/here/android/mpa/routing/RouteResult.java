/*
 * Pairs a calculated Route with the options it violates; RouteManager.Listener receives a list of
 * these.
 */
package com.here.android.mpa.routing;

import java.util.EnumSet;

/**
 * A route together with the route options it breaks.
 */
public class RouteResult {
    public enum ViolatedOption {
        AVOID_TOLL_ROADS,
        AVOID_HIGHWAYS,
        AVOID_FERRIES,
        AVOID_CAR_SHUTTLE_TRAINS,
        AVOID_TUNNELS,
        AVOID_DIRT_ROADS,
        AVOID_PARKS,
        CARPOOL,
        BLOCKED_ROADS
    }

    private final Route route;
    /**
     * The EnumSet passed in is kept and returned as is, so changes by either side show through.
     */
    private final EnumSet<ViolatedOption> violatedOptions;

    public RouteResult(Route route, EnumSet<ViolatedOption> violatedOptions) {
        this.route = route;
        this.violatedOptions = violatedOptions;
    }

    public Route getRoute() {
        return route;
    }

    public EnumSet<ViolatedOption> getViolatedOptions() {
        return violatedOptions;
    }
}
