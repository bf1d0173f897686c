/*
 * Contract for panning a map by a pixel offset in a given animation style.
 */
package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.Map;

public interface MapModel {
    void panByPixels(int deltaX, int deltaY, Map.Animation animationStyle);
}
