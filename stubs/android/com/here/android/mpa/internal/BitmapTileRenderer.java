/*
 * Stand-in for the vendor's OpenGL tile renderer, which cannot be had here. It keeps the view state
 * and the tiles it is handed and asks its callback for a frame when the map changes; it draws
 * nothing.
 */
package com.here.android.mpa.internal;

import android.content.Context;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;

import java.util.ArrayList;
import java.util.List;

public class BitmapTileRenderer {
    public interface RenderCallback {
        void requestRender();

        void onPreDraw();

        void onPostDraw(boolean perspective, long elapsedMillis);

        void onSizeChanged(int width, int height);

        void onGraphicsDetached();

        void onRenderBufferCreated();

        void onPerspectiveChanged(boolean perspective);

        void onSurfaceInvalidated();
    }

    final RenderCallback callback;

    final MapEventListener stateListener = new MapEventListener.MapEventAdapter() {
        @Override
        public void onTransformEnd(MapViewImpl2 mapViewImpl) {
            callback.requestRender();
        }

        @Override
        public void onAnimationRequested(MapViewImpl2 mapViewImpl, Map.Animation animation, boolean isAnimation) {
            callback.requestRender();
        }
    };

    private MapViewImpl.CameraState viewState;
    private GeoBoundingBox viewBounds;
    private List<BitmapRequest> items = new ArrayList<BitmapRequest>();
    private final List<GlResource> pendingDeletes = new ArrayList<GlResource>();
    private MapObjectGroup mapObjects;
    private int clearColor;

    public BitmapTileRenderer(Context context, RenderCallback callback) {
        this.callback = callback;
    }

    public void setClearColor(int color) {
        this.clearColor = color;
    }

    public void updateViewState(MapViewImpl.CameraState state, int zoomLevel, GeoCoordinate topLeft,
                                GeoCoordinate bottomRight, GeoBoundingBox bounds) {
        this.viewState = state;
        this.viewBounds = bounds;
    }

    public boolean isPerspective() {
        return false;
    }

    public boolean isIdle() {
        return true;
    }

    public synchronized void setIncomingItems(ArrayList<BitmapRequest> incoming) {
        this.items = new ArrayList<BitmapRequest>(incoming);
    }

    public synchronized void releaseTexture(BitmapRequest request) {
        items.remove(request);
    }

    public void setMapObjectManager(MapObjectGroup mapObjects) {
        this.mapObjects = mapObjects;
    }

    public synchronized void queueGlDeletes(List<GlResource> resources) {
        if (resources != null) {
            pendingDeletes.addAll(resources);
        }
    }

    public synchronized void release() {
        items.clear();
        pendingDeletes.clear();
    }

    public void requestRedraw() {
        callback.requestRender();
    }
}
