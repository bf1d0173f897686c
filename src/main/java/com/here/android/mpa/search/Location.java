package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.internal.StringUtils;

/**
 * Where a place is: its coordinate and its address as display text.
 */
public final class Location {
    private final GeoCoordinate coordinate;
    private final String address;

    public Location(GeoCoordinate coordinate, String address) {
        this.coordinate = coordinate;
        this.address = address;
    }

    /**
     * Null when the place has no position.
     */
    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public String getAddress() {
        return StringUtils.nullToEmpty(address);
    }
}
