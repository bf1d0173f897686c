/*
 * Read-only view of an internal RatingsData that exposes its average and count by forwarding each
 * call. As with Place, the static block gives RatingsData an unwrapping callback and a factory
 * that builds a fresh Ratings on each conversion. The private constructor keeps creation inside
 * that factory.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.internal.FromInternalConverter;
import com.here.android.mpa.internal.ObjectRegistry;
import com.here.android.mpa.internal.RatingsData;

/**
 * Number of ratings of a place and their average.
 */
public final class Ratings {
    static {
        RatingsData.setConverters(new ObjectRegistry<Ratings, RatingsData>() {
            @Override
            public RatingsData get(Ratings ratings) {
                return ratings.data;
            }
        }, new FromInternalConverter<Ratings, RatingsData>() {
            @Override
            public Ratings convert(RatingsData data) {
                return new Ratings(data);
            }
        });
    }

    private final RatingsData data;

    private Ratings(RatingsData data) {
        this.data = data;
    }

    public double getAverage() {
        return data.getAverage();
    }

    public int getCount() {
        return data.getCount();
    }
}
