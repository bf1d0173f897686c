/*
 * Stand-in for the vendor renderer's drawable item (GL side, which cannot be had here). Nothing
 * implements it.
 */
package com.here.android.mpa.internal;

import java.util.List;

public interface RenderItem {
    void onPrepare();

    void onViewportChanged();

    void draw(BitmapTileRenderer renderer, float[] bitmapToView, float offsetX, float offsetY);

    List<GlResource> getGeometries();
}
