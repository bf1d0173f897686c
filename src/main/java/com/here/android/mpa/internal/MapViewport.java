/*
 * Converts between geographic coordinates and view pixels around the screen center set by
 * setViewSize, using the center and integer zoom of the MapViewImpl it wraps. Positions pass
 * through GeoMath's normalized x and y: a pixel offset from the center equals a normalized
 * difference multiplied by the integer zoom, and the reverse direction divides by it.
 */
package com.here.android.mpa.internal;

import android.graphics.Point;
import android.graphics.PointF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

public class MapViewport extends BaseCache {
	MapViewImpl map;
	private PointF center = new PointF();
	
	public MapViewport(MapViewImpl map) {
		this.map = map;
	}
	
	// The first argument is not used; the center is half the given width and height
	public void setViewSize(float unused, float height, float width) {
		center.set(width / 2, height / 2);
	}

	public boolean isValid() {
		return (map.getZoom() >= 2) && (map.getViewWidth() > 0) && (map.getViewHeight() > 0);
	}

	public Point toScreenPoint(GeoCoordinate coord) {
		GeoCoordinate mapCenter = map.getCenter();
		int z = map.getIntegerZoom();
		if (center == null || mapCenter == null || coord == null)
			return null;
		else {
			// Example: center (200, 300), a normalized x difference of 10 and integer zoom 3 give
			// x = 200 - 30 = 170; the cast truncates toward zero.
			int x = (int) (center.x - (GeoMath.toNormalizedX(mapCenter) - GeoMath.toNormalizedX(coord)) * z);
			int y = (int) (center.y - (GeoMath.toNormalizedY(mapCenter) - GeoMath.toNormalizedY(coord)) * z);
			return new Point(x, y);
		}
	}
	
	public GeoCoordinate screenToGeo(float touchX, float touchY) {
		// The geographic reference is the map's geo position of the stored center, while the touch
		// offset is measured from half the map's current view size.
		GeoCoordinate mapCenter = map.screenToGeo(this.center);
		int z = map.getIntegerZoom();

		return GeoMath.coordinateFromNormalized(
				GeoMath.toNormalizedX(mapCenter) + (touchX - map.getViewWidth() / 2.0) / z, 
				GeoMath.toNormalizedY(mapCenter) + (touchY - map.getViewHeight() / 2.0) / z);
	}
	
	public GeoBoundingBox screenRectToGeoBox(float left, float top, float right, float bottom) {
		return boundingBox(map.screenToGeo(this.center), left, top, right, bottom, map.getIntegerZoom());
	}
	
	public GeoBoundingBox getBoundingBox(GeoCoordinate center, int z) {
		return boundingBox(center, 0, 0, map.getViewWidth(), map.getViewHeight(), z);
	}
	
	public GeoBoundingBox boundingBox(GeoCoordinate center, float left, float top, float right, float bottom, int z) {
		
		// left and top give the top-left corner, and right and bottom the bottom-right; each is an
		// offset from the view's middle, scaled by 1/z.
		final double x1 = GeoMath.toNormalizedX(center) + (left - map.getViewWidth() / 2.0) / z;
		final double y1 = GeoMath.toNormalizedY(center) + (top - map.getViewHeight() / 2.0) / z;
		final double x2 = GeoMath.toNormalizedX(center) + (right - map.getViewWidth() / 2.0) / z;
		final double y2 = GeoMath.toNormalizedY(center) + (bottom - map.getViewHeight() / 2.0) / z;
		
		final GeoCoordinate topLeft = new GeoCoordinate(GeoMath.yToLatitude(y1), GeoMath.xToLongitude(x1));
		final GeoCoordinate bottomRight = new GeoCoordinate(GeoMath.yToLatitude(y2), GeoMath.xToLongitude(x2));
		
		return new GeoBoundingBox(topLeft, bottomRight);
	}
	
	public Point getScreenPoint(GeoCoordinate coord) {
		return toScreenPoint(coord);
	}

	/**
	 * Like toScreenPoint, without rounding to whole pixels.
	 */
	public PointF projectToView(GeoCoordinate coord) {
		int z = map.getIntegerZoom();
		return new PointF((float) (center.x - (GeoMath.toNormalizedX(map.getCenter()) - GeoMath.toNormalizedX(coord)) * z),
				(float) (center.y - (GeoMath.toNormalizedY(map.getCenter()) - GeoMath.toNormalizedY(coord)) * z));
	}

	/**
	 * The map's zoom level, truncated.
	 */
	public int getZoom() {
		// Truncates, so a zoom of 14.7 gives 14.
		return (int) map.getZoom();
	}
}
