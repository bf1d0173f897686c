/*
 * Callbacks for a marker being pressed, moved and released, each given the marker and the screen
 * point of the touch.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;

import com.here.android.mpa.mapping.MapMarker;

public interface MarkerTouchListener {
    void onMarkerPressed(MapMarker marker, PointF screenCoordinate);

    void onMarkerReleased(MapMarker marker, PointF screenCoordinate);

    void onMarkerMoved(MapMarker marker, PointF screenCoordinate);
}
