package com.here.android.mpa.internal;

import android.content.Context;

import com.here.android.mpa.mapping.PositionIndicator;

/**
 * What a PositionIndicator is built from: the context and the map it shows on.
 */
public class PositionIndicatorFactory {
    private final Context context;
    private final MapViewImpl map;

    public PositionIndicatorFactory(Context context, MapViewImpl map) {
        this.context = context;
        this.map = map;
    }

    static PositionIndicator create(PositionIndicatorFactory factory) {
        return new PositionIndicator(factory);
    }
}
