package com.here.android.mpa.internal.restrouting;

import com.google.gson.annotations.SerializedName;

/**
 * A successful answer of the routing service.
 */
public class RoutingRestResult {
    @SerializedName("response")
    private Response response;

    public Response getResponse() {
        return response;
    }
}
