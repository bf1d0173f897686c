package com.here.android.mpa.internal;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.MapMarker;

/**
 * State of a MapMarker: coordinate and icon. Whether its info bubble shows is asked of its map.
 */
public class MapMarkerImpl extends MapObjectImpl {
    private GeoCoordinate coordinate;
    private final Image icon;

    public MapMarkerImpl(GeoCoordinate coordinate, Image icon) {
        this.coordinate = coordinate;
        this.icon = icon;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
        requestRedraw();
    }

    public Image getIcon() {
        return icon;
    }

    public void showInfoBubble(MapMarker marker) {
        if (mapView != null) {
            mapView.showInfoBubble(marker);
        }
    }

    public void hideInfoBubble(MapMarker marker) {
        if (isInfoBubbleVisible(marker)) {
            mapView.hideInfoBubble();
        }
    }

    public boolean isInfoBubbleVisible(MapMarker marker) {
        return mapView != null && mapView.isInfoBubbleVisible(marker);
    }

    /**
     * The icon's pixels centred on the coordinate at the map's current projection; only the
     * coordinate while the marker is on no map.
     */
    @Override
    public GeoBoundingBox getBoundingBox() {
        if (mapView == null || icon == null || icon.getBitmap() == null) {
            return new GeoBoundingBox(coordinate, coordinate);
        }
        MapViewport projection = mapView.getMapController().getProjection();
        Point center = projection.getScreenPoint(coordinate);
        Bitmap bitmap = icon.getBitmap();
        float halfWidth = bitmap.getWidth() / 2.0F;
        float halfHeight = bitmap.getHeight() / 2.0F;
        return projection.screenRectToGeoBox(center.x - halfWidth, center.y - halfHeight,
                center.x + halfWidth, center.y + halfHeight);
    }
}
