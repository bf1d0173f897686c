/*
 * Media subtype with a rating count and average, which Gson fills from "count" and "average"; an
 * absent key leaves the field at its zero default.
 */
package com.here.android.mpa.search;

import com.google.gson.annotations.SerializedName;

public final class RatingMedia extends Media {
    @SerializedName("count")
    private int count;

    @SerializedName("average")
    private double average;

    private RatingMedia() {
    }

    public int getCount() {
        return count;
    }

    public double getAverage() {
        return average;
    }
}
