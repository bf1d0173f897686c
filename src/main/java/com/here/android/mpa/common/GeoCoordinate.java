/*
 * Immutable position value of latitude, longitude and altitude; the two-argument constructor sets
 * the altitude to 0.0.
 */
package com.here.android.mpa.common;

/**
 * A position in degrees, with an optional altitude in meters.
 */
public class GeoCoordinate {
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public GeoCoordinate(double latitude, double longitude) {
        // Delegates with altitude 0.0, so every field is set whichever constructor is used.
        this(latitude, longitude, 0.0);
    }

    public GeoCoordinate(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
