/*
 * A key and value string pair that Gson reads from an error answer's additional data.
 */
package com.here.android.mpa.internal.restrouting;

import com.google.gson.annotations.SerializedName;

public class AdditionalDatum {
    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
