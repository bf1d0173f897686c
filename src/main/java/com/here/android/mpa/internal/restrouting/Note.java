/*
 * A route note's type and text as Gson reads them; either is null when absent.
 */
package com.here.android.mpa.internal.restrouting;

import com.google.gson.annotations.SerializedName;

public class Note {
    @SerializedName("type")
    private String type;

    @SerializedName("text")
    private String text;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
