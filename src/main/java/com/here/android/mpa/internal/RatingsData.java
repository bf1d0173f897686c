/*
 * Holds a rating count and average, read from the JSON keys count and average. It converts to and
 * from the public Ratings through static converters installed by setConverters. equals accepts
 * another RatingsData, or a Ratings compared through its registered internal data.
 */
package com.here.android.mpa.internal;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.Ratings;

public class RatingsData {
    static {
        ClassRegistry.register(Ratings.class);
    }

    private static ObjectRegistry<Ratings, RatingsData> ratingsToInternal;
    private static FromInternalConverter<Ratings, RatingsData> internalToRatings;

    public static void setConverters(ObjectRegistry<Ratings, RatingsData> ratingsToInternalParam, FromInternalConverter<Ratings, RatingsData> internalToRatingsParam) {
        ratingsToInternal = ratingsToInternalParam;
        internalToRatings = internalToRatingsParam;
    }

    static RatingsData fromRatings(Ratings ratings) {
        return ratingsToInternal.get(ratings);
    }

    /**
     * A null argument yields null without touching the converter.
     */
    static Ratings toRatings(RatingsData ratingsData) {
        if (ratingsData == null)
            return null;
        return internalToRatings.convert(ratingsData);
    }

    @SerializedName("count")
    private Integer count;

    @SerializedName("average")
    private Double average;

    /**
     * PlaceData uses (0, 0.0) here as the result when no rating is present.
     */
    RatingsData(int iCount, double dAverage) {
        this.count = iCount;
        this.average = dAverage;
    }

    /**
     * Unboxes the stored Double, which this class's constructor fills.
     */
    public final double getAverage() {
        return average;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Combines average, then count, with the usual 31-based fold.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + ((average == null) ? 0 : average.hashCode());
        result = prime * result + ((count == null) ? 0 : count.hashCode());

        return result;
    }

    /**
     * Double.equals compares bit patterns, so 0.0 and -0.0 differ while two NaN averages match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        RatingsData other;

        if (getClass() == obj.getClass()) {
            other = (RatingsData) obj;
        } else if (Ratings.class == obj.getClass()) {
            other = fromRatings((Ratings) obj);
        } else {
            return false;
        }

        if (average == null) {
            if (other.average != null)
                return false;
        } else if (!average.equals(other.average))
            return false;

        if (count == null) {
            if (other.count != null)
                return false;
        } else if (!count.equals(other.count))
            return false;

        return true;
    }
}
