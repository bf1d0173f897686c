/*
 * Callbacks around drawing the map, size changes and the graphics surface's lifetime.
 */
package com.here.android.mpa.mapping;

public interface OnMapRenderListener {
    void onPreDraw();

    void onPostDraw(boolean perspective, long elapsedMillis);

    void onSizeChanged(int width, int height);

    void onGraphicsDetached();

    void onRenderBufferCreated();
}
