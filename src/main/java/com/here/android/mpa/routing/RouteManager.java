package com.here.android.mpa.routing;

import java.util.List;

/**
 * Calculates routes through the routing web service, one request at a time.
 */
public class RouteManager {
    public interface Listener {
        void onProgress(int percent);

        void onCalculateRouteFinished(Error error, List<RouteResult> results);
    }

    public enum Error {
        NONE,
        INVALID_OPERATION,
        INVALID_PARAMETERS,
        INVALID_CREDENTIALS,
        ROUTING_CANCELLED,
        OUT_OF_MEMORY,
        UNKNOWN,
        NO_CONNECTIVITY,
        GRAPH_DISCONNECTED,
        ROUTE_CORRUPTED,
        VIOLATES_OPTIONS
    }

    private RestRouteTask task;

    /**
     * Starts a request; the outcome reaches the listener.
     */
    public Error calculateRoute(RoutePlan routePlan, Listener listener) {
        task = new RestRouteTask();
        return task.calculateRoute(routePlan, listener);
    }

    /**
     * Cancels the last request started, if any.
     */
    public void cancel() {
        if (task != null) {
            task.cancelRequest();
        }
    }
}
