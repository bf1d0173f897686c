/*
 * Value object for one position fix, filled in by the constructor and never changed afterwards; of
 * its fields, only the coordinate has an accessor.
 */
package com.here.android.mpa.common;

import java.util.Date;

/**
 * A position fix: coordinate, motion, accuracies, time and the provider that gave it.
 */
public class GeoPosition {
    private final GeoCoordinate coordinate;
    private final double speed;
    private final double heading;
    private final double latitudeAccuracy;
    private final double longitudeAccuracy;
    private final double altitudeAccuracy;
    /**
     * The given Date is stored by reference, so it is shared with the caller.
     */
    private final Date timestamp;
    private final String provider;

    public GeoPosition(GeoCoordinate coordinate, double speed, double heading, double latitudeAccuracy,
                       double longitudeAccuracy, double altitudeAccuracy, Date timestamp, String provider) {
        this.coordinate = coordinate;
        this.speed = speed;
        this.heading = heading;
        this.latitudeAccuracy = latitudeAccuracy;
        this.longitudeAccuracy = longitudeAccuracy;
        this.altitudeAccuracy = altitudeAccuracy;
        this.timestamp = timestamp;
        this.provider = provider;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
