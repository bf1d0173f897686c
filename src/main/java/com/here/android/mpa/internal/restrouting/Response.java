/*
 * The routing answer's list of routes, as Gson reads it.
 */
package com.here.android.mpa.internal.restrouting;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class Response {
    @SerializedName("route")
    private List<Route> route;

    public List<Route> getRoutes() {
        // A missing route array gives an empty list instead of null.
        return route != null ? route : Collections.<Route>emptyList();
    }
}
