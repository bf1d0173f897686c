/*
 * Ordered list of points; the constructor copies the given list, so later changes to the caller's
 * list do not reach it.
 */
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyline {
    private final List<GeoCoordinate> points;

    public GeoPolyline(List<GeoCoordinate> points) {
        this.points = new ArrayList<GeoCoordinate>(points);
    }

    public int getNumberOfPoints() {
        return points.size();
    }

    public GeoCoordinate getPoint(int index) {
        return points.get(index);
    }
}
