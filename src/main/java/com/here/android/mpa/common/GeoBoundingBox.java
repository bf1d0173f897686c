/*
 * Holds a box in degrees, given by its north-west and south-east corners. It answers size, centre,
 * overlap and containment by plain comparisons of those corner coordinates.
 */
package com.here.android.mpa.common;

/**
 * A box given by its north-west and south-east corners. Edges count as inside.
 */
public class GeoBoundingBox {
    private final GeoCoordinate topLeft;
    private final GeoCoordinate bottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public GeoCoordinate getTopLeft() {
        return topLeft;
    }

    public GeoCoordinate getBottomRight() {
        return bottomRight;
    }

    public GeoCoordinate getCenter() {
        // Arithmetic mean of the corners: (52.6, 13.2) and (52.4, 13.6) give (52.5, 13.4).
        return new GeoCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2.0,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2.0);
    }

    /**
     * Longitude span in degrees.
     */
    public double getWidth() {
        return bottomRight.getLongitude() - topLeft.getLongitude();
    }

    /**
     * Latitude span in degrees.
     */
    public double getHeight() {
        return topLeft.getLatitude() - bottomRight.getLatitude();
    }

    public boolean isEmpty() {
        // Empty only when both spans are zero, that is a single point; a box with just one zero
        // span is not empty.
        return getWidth() == 0.0 && getHeight() == 0.0;
    }

    public boolean intersects(GeoBoundingBox other) {
        // Overlap is required on both the longitude and the latitude ranges; with <=, boxes that
        // only touch along an edge or a corner intersect.
        return topLeft.getLongitude() <= other.bottomRight.getLongitude()
                && other.topLeft.getLongitude() <= bottomRight.getLongitude()
                && bottomRight.getLatitude() <= other.topLeft.getLatitude()
                && other.bottomRight.getLatitude() <= topLeft.getLatitude();
    }

    public boolean contains(GeoBoundingBox other) {
        // Each edge of other must lie on or inside the matching edge of this box, so every box
        // contains itself.
        return topLeft.getLongitude() <= other.topLeft.getLongitude()
                && other.bottomRight.getLongitude() <= bottomRight.getLongitude()
                && bottomRight.getLatitude() <= other.bottomRight.getLatitude()
                && other.topLeft.getLatitude() <= topLeft.getLatitude();
    }
}
