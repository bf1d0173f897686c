/*
 * An immutable camera snapshot, handed to OnTransformListener.onMapTransformEnd.
 */
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

/**
 * The camera at the end of a transform.
 */
public class MapState {
    /**
     * Orientation and tilt are stored but have no getters here; only zoom and centre can be read.
     */
    private final float orientation;
    private final float tilt;
    private final double zoomLevel;
    private final GeoCoordinate center;

    public MapState(float orientation, float tilt, double zoomLevel, GeoCoordinate center) {
        this.orientation = orientation;
        this.tilt = tilt;
        this.zoomLevel = zoomLevel;
        this.center = center;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public GeoCoordinate getCenter() {
        return center;
    }
}
