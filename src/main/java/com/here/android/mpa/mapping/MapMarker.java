package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.internal.MapMarkerImpl;

/**
 * An icon at a coordinate, with an optional info bubble.
 */
public class MapMarker extends MapObject {
    private final MapMarkerImpl impl;

    public MapMarker(GeoCoordinate coordinate, Image icon) {
        this(new MapMarkerImpl(coordinate, icon));
    }

    private MapMarker(MapMarkerImpl impl) {
        super(impl);
        this.impl = impl;
    }

    @Override
    public Type getType() {
        return Type.MARKER;
    }

    public GeoCoordinate getCoordinate() {
        return impl.getCoordinate();
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        impl.setCoordinate(coordinate);
    }

    public Image getIcon() {
        return impl.getIcon();
    }

    /**
     * Shows the bubble the map's InfoBubbleAdapter gives; does nothing while the marker is on no map.
     */
    public void showInfoBubble() {
        impl.showInfoBubble(this);
    }

    public void hideInfoBubble() {
        impl.hideInfoBubble(this);
    }

    public boolean isInfoBubbleVisible() {
        return impl.isInfoBubbleVisible(this);
    }
}
