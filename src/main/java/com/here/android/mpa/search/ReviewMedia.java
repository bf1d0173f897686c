/*
 * Media subtype for a review whose title, description and numeric rating Gson fills from the
 * same-named JSON keys; the text getters pass through StringUtils.nullToEmpty, and an absent
 * rating stays 0.0.
 */
package com.here.android.mpa.search;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.internal.StringUtils;

public final class ReviewMedia extends Media {
    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("rating")
    private double rating;

    private ReviewMedia() {
    }

    public String getTitle() {
        return StringUtils.nullToEmpty(title);
    }

    public String getDescription() {
        return StringUtils.nullToEmpty(description);
    }

    public double getRating() {
        return rating;
    }
}
