/*
 * Converts between geographic coordinates and a normalized Mercator square, where x runs from 0 at
 * longitude -180 to 1 at 180 and y runs from 0 at the northern projection limit to 1 at the
 * southern one. The forward path goes through longitudeToX and latitudeToY, which uses
 * latitudeToMercator. The reverse path goes through xToLongitude and yToLatitude, so a point
 * inside the limits survives a round trip within floating-point error. Tile bounds and rectangles
 * are built on these conversions. Distances use the haversine angle on a sphere, and the methods
 * keep no state.
 */
package com.here.android.mpa.internal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;

import java.util.Date;

public class GeoMath {

	/**
	 * The Location's single accuracy value fills all three accuracy arguments, and the timestamp
	 * is the time of this call.
	 */
	public static GeoPosition toGeoPosition(Location location) {
		
		GeoCoordinate coord = new GeoCoordinate(location.getLatitude(), location.getLongitude(), location.getAltitude());
		return new GeoPosition(coord, location.getSpeed(), location.getBearing(), location.getAccuracy(), location.getAccuracy(), location.getAccuracy(), new Date(), location.getProvider());
	}
	
    /**
     * Inverse of toNormalizedX and toNormalizedY, clamped at the square's edges; (0.5, 0.5) gives
     * latitude 0, longitude 0.
     */
    public static GeoCoordinate coordinateFromNormalized(double normalizedX, double normalizedY) {
        return new GeoCoordinate(yToLatitude(normalizedY), xToLongitude(normalizedX));
    } 
    
    public static double toNormalizedX(GeoCoordinate coordinate) {
    	return longitudeToX(coordinate.getLongitude());
    }
    
    public static double toNormalizedY(GeoCoordinate coordinate) {
    	return latitudeToY(coordinate.getLatitude());
    }
    
    /**
     * False when either box is null; otherwise true if they overlap or either lies wholly inside
     * the other.
     */
    public static boolean intersectsOrContains(GeoBoundingBox gbox1, GeoBoundingBox gbox2) {
        if (gbox1 == null || gbox2 == null)
            return false;

        return gbox1.intersects(gbox2) || gbox1.contains(gbox2) || gbox2.contains(gbox1);    
    }
    
    /**
     * Because y grows southward, a box whose top-left corner is north-west of its bottom-right
     * corner gives top < bottom.
     */
    public static RectF toRectF(GeoBoundingBox gbox) {
        float left = (float)toNormalizedX(gbox.getTopLeft());
        float top = (float)toNormalizedY(gbox.getTopLeft());
        float right = (float)toNormalizedX(gbox.getBottomRight());
        float bottom = (float)toNormalizedY(gbox.getBottomRight());
        return new RectF(left, top, right, bottom);
    }
	    
    /**
     * Maps the projected value, which lies in [-π, π], onto [0, 1] with north at 0: latitude 0
     * gives 0.5, and MercatorMaxLatitude or beyond gives 0.
     */
    public static double latitudeToY(double latitude) {
    	return (Math.PI - latitudeToMercator(latitude)) / (2 * Math.PI);
    }
    
	/**
	 * Out-of-range values are clamped rather than wrapped, so 190 gives 1.0 and 90 gives 0.75.
	 */
	public static double longitudeToX(double longitude) {
        if (longitude > 180.0)
            return 1.0;
        
        if (longitude < -180.0)
            return 0.0;

        return (180.0 + longitude) / 360.0;
    }

    /**
     * Input y above 1 maps to the southern limit. Example: y = 0.25 gives sinh(π/2) ≈ 2.301, atan
     * ≈ 1.161 rad, which is about 66.51 degrees.
     */
    public static double yToLatitude(double normalizedY) {
        if (normalizedY > 1.0) {
            return -MercatorMaxLatitude;
        }
        if (normalizedY < 0.0) {
            return MercatorMaxLatitude;
        }
        return 180.0 * Math.atan(Math.sinh((0.5 - normalizedY) * 2.0 * Math.PI)) / Math.PI;
    }

	public static double xToLongitude(double normalizedX) {
        if (normalizedX > 1.0) {
            return 180.0;
        }
        if (normalizedX < 0.0) {
            return -180.0;
        }
        return -180.0 + normalizedX * 360.0;
    }	
	
	/**
	 * Returns ln((1 + sin φ) / (1 - sin φ)) / 2, clamped to ±π. Example: latitude 30 gives sin 0.5
	 * and ln(3)/2 ≈ 0.549.
	 */
	public static double latitudeToMercator(double latitude) {
		double r;
        // Mercator projection maximum values are ± MercatorMaxLatitude.
        if (latitude >= MercatorMaxLatitude) {
            r = Math.PI; 
        } else if (latitude <= -MercatorMaxLatitude) {
            r= -Math.PI;                    
        } else {    
            r= Math.PI * latitude / 180.0;
            r= Math.sin(r);
            r= (1.0 + r) / (1.0 - r);
            r= Math.log(r) / 2.0;    
        }
        return r;
	}

	private static final double EarthMeanRadius = 6371000.0;
    /**
     * At this latitude latitudeToMercator reaches about π, so the projected world is square.
     */
    private static final double MercatorMaxLatitude = 85.05112878;
    
    /**
     * Tile (tileX, tileY) sits in a 2^zoom by 2^zoom grid, with its north-west corner at
     * normalized (tileX/2^zoom, tileY/2^zoom) and its south-east corner one tile width further on.
     */
    public static GeoBoundingBox tileBounds(int tileX, int tileY, int zoomLevel, GeoBoundingBox bbmap) {

        // zoomLevel must stay below 31 for 2^zoomLevel to fit an int. Example: zoomLevel 2 gives
        // scaler 4, so tile (1, 2) spans longitude -90 to 0 and latitude 0 to about -66.51.
        int scaler = (int) Math.pow(2.0, zoomLevel);
        float u1 = (float)tileX / scaler;
        float v1 = (float)tileY / scaler;
        double delta =  1.0 / scaler;

        if (bbmap == null) {
            GeoCoordinate tl = coordinateFromNormalized(u1, v1);
            GeoCoordinate br = coordinateFromNormalized(u1 +delta, v1 + delta);
            return new GeoBoundingBox(tl, br);
        } else {
            return new GeoBoundingBox(new GeoCoordinate(yToLatitude(v1), xToLongitude(u1)),
                                      new GeoCoordinate(yToLatitude(v1+delta), xToLongitude(u1 + delta)));
        }
    }
    
    /**
     * True only when all four edges are 0; a zero-area rectangle such as (5, 5, 5, 5) counts as
     * not empty.
     */
    public static boolean isEmptyRect(Rect rc) {
    	return (rc.left ==0 && rc.right ==0 && rc.top == 0 && rc.bottom == 0);
    }
    

    /**
     * Returns the great circle angle expressed in radians given two
     * latitude, longitude pairs.
     */
    public static double greatCircleAngle(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        // The great circle angle is determined using
        //
        //     angle = 2*asin(sqrt(h)),
        //
        // where
        //
        //     h = sin^2((lat1 - lat2)/2) + cos(lat1)*cos(lat2)*sin^2((lon1-lon2)/2)
        //

        double hlatterm = Math.sin((lat1 - lat2)/2);
        hlatterm *= hlatterm;
        double hlonterm = Math.sin((lon1-lon2)/2);
        hlonterm = Math.cos(lat1)*Math.cos(lat2)*hlonterm*hlonterm;
        double tmp = Math.min(1, Math.sqrt(hlatterm + hlonterm));   // Math.min keeps the asin argument within its domain
        return 2*Math.asin(tmp);    // Return the angle in radians
    }

    /**
     * Returns the distance in meters given two latitude, longitude pairs.
     * @return The specified distance; -1.0, if a latitude is absolutely > 90.0 or a longitude is absolutely > 180.0.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Example: (0, 0) to (0, 90) gives angle π/2 and about 10,007,543 m.
        if (Math.abs(lat1) > 90.0 || Math.abs(lon1) > 180.0 || Math.abs(lat2) > 90.0 || Math.abs(lon2) > 180.0)
            return -1.0;
        
        return EarthMeanRadius*greatCircleAngle(lat1, lon1, lat2, lon2);
    }
    
    /**
     * If lower exceeds upper, the result is lower because Math.max is applied last; clampInt
     * behaves the same way.
     */
    public static double clampDouble(double x, double lower, double upper) {
    	return Math.max(lower, Math.min(upper, x));
    }
    
    public static int clampInt(int x, int lower, int upper) {
    	return Math.max(lower, Math.min(upper, x));
    }
    
    /**
     * Scales tileSize by 2^zoomLevel and clamps the result to the limits for tileSize.
     */
    static int scaleWithinLimits(double zoomLevel, int tileSize) {

        // The cast truncates. Example: zoomLevel 2 and tileSize 256 give 1024 before clamping.
        int scaledSize = (int)(Math.pow(2.0, zoomLevel) * tileSize);
        
        int min = ZoomCalculator.getMinimumSize(tileSize);
        int max = ZoomCalculator.getMaximumSize(tileSize);
        
        if (scaledSize < min)
            return min;

        if (scaledSize > max)
        	return max;

        return scaledSize;
    }
    
    /**
     * Example: 89 becomes 85.05112878.
     */
    static double clampLatitude(double latitude) {
        if (latitude < -MercatorMaxLatitude)
            return -MercatorMaxLatitude;

        if (latitude > MercatorMaxLatitude)
            return MercatorMaxLatitude;

        return latitude;
    }
    
    /**
     * Wraps by one turn only: -190 gives 170 and 190 gives -170, but -600 gives -240, which is
     * still out of range.
     */
    static double wrapLongitude(double longitude) {

        if (longitude < -180.0) {
            return 360.0 - Math.abs(longitude);
        }
        if (longitude > 180.0) {
            return -360.0 + longitude;
        }
        return longitude;
    }
}
