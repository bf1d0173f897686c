package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.MapMarker;

/**
 * The marker a long press picked up, until it is released.
 */
class MarkerSelection {
    private static volatile MapMarker selectedMarker;

    static MapMarker getSelectedMarker() {
        return selectedMarker;
    }

    static void setSelectedMarker(MapMarker marker) {
        selectedMarker = marker;
    }
}
