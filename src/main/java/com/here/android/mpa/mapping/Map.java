package com.here.android.mpa.mapping;

import android.view.View;

/**
 * The map's public callback and option types.
 */
public class Map {
    public enum Animation {
        NONE,
        LINEAR
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }

    public interface OnSchemeChangedListener {
        void onMapSchemeChanged(String mapScheme);
    }

    /**
     * Supplies the view shown in a marker's info bubble; null shows no bubble.
     */
    public interface InfoBubbleAdapter {
        View getInfoContents(MapMarker marker);
    }
}
