/*
 * Gson fills the fields from JSON; type and subtype are read but have no getters, so only details
 * and additional data are exposed.
 */
package com.here.android.mpa.internal.restrouting;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * An error answer of the routing service.
 */
public class RoutingRestErrorResult {
    @SerializedName("type")
    private String type;

    @SerializedName("subtype")
    private String subtype;

    @SerializedName("details")
    private String details;

    @SerializedName("additionalData")
    private List<AdditionalDatum> additionalData;

    public String getDetails() {
        return details;
    }

    public List<AdditionalDatum> getAdditionalData() {
        // A missing additionalData array gives an empty list, never null.
        return additionalData != null ? additionalData : Collections.<AdditionalDatum>emptyList();
    }
}
