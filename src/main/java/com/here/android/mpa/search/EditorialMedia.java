/*
 * Media subtype whose one own field, description, Gson fills from the JSON key "description"; the
 * getter passes it through StringUtils.nullToEmpty.
 */
package com.here.android.mpa.search;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.internal.StringUtils;

public final class EditorialMedia extends Media {
    @SerializedName("description")
    private String description;

    private EditorialMedia() {
    }

    public String getDescription() {
        return StringUtils.nullToEmpty(description);
    }
}
