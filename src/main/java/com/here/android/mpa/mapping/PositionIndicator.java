package com.here.android.mpa.mapping;

import com.here.android.mpa.internal.PositionIndicatorFactory;

/**
 * The marker of the device's position on one map.
 */
public class PositionIndicator {
    private final PositionIndicatorFactory factory;

    public PositionIndicator(PositionIndicatorFactory factory) {
        this.factory = factory;
    }
}
