/*
 * Tracks the tile requests of one overlay and drops the ones that fall out of view. loadTile
 * builds a tile's URL from the GestureListener, records the request, and then either reads it
 * asynchronously from the DiskCache or sends it through the RequestDispatcher. When a tile
 * arrives, the listener is told to mark the layer dirty and redraw, but only if the tile is still
 * recorded. update and release drop tiles: each is cancelled, any cache load is stopped, and the
 * listener releases its bitmap.
 */
package com.here.android.mpa.internal;

import android.content.Context;

import com.here.android.mpa.common.GeoBoundingBox;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The tiles of one overlay, keyed "zoom/x/y". A tile is read from the DiskCache when it holds it,
 * else fetched through the RequestDispatcher. Runs on the main thread.
 */
public class MapLayer {
    public interface MapLayerListener {
        void onBitmapReleased(BitmapRequest request);

        void onDirtyChanged(boolean dirty);

        void onRedrawRequested();
    }

    private final Context context;
    private final GestureListener overlay;
    private final MapLayerListener listener;
    /**
     * Keys follow "zoom/x/y", for example "12/2200/1343"; update parses them back.
     */
    private final HashMap<String, BitmapRequest> items = new HashMap<String, BitmapRequest>();
    private String name;
    private int zoom;
    private boolean perspective;
    private int width;
    private int height;

    public MapLayer(Context context, GestureListener overlay, MapLayerListener listener) {
        this.context = context;
        this.overlay = overlay;
        this.listener = listener;
    }

    public void loadTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        // A tile already recorded, whether loaded or still pending, is not requested again.
        if (items.containsKey(key)) {
            return;
        }
        final BitmapRequest request;
        try {
            request = new BitmapRequest(new URL(overlay.getTileUrl(x, y, zoom)));
        } catch (MalformedURLException e) {
            // A bad URL is logged and nothing is recorded, so a later call for the same tile tries
            // again.
            Logger.e(MapLayer.class.getName(), "bad tile url: " + e.getMessage());
            return;
        }
        // The request is recorded before any load starts, so the loaded callback finds it in
        // items.
        items.put(key, request);
        DiskCache cache = DiskCache.getInstance(context);
        if (cache.isEnabled() && cache.contains(request.getCacheKey())) {
            // The Runnable passed as the third argument fetches the tile from the network when the
            // cache path does not deliver it.
            request.setLoadTask(cache.loadBitmapAsync(request, loaded(request), new Runnable() {
                @Override
                public void run() {
                    fetch(request);
                }
            }));
        } else {
            fetch(request);
        }
    }

    private void fetch(final BitmapRequest request) {
        // Only a loaded response posts the redraw; a failed request stays in items, so loadTile
        // will not request that tile again until it is dropped.
        request.setListener(new ResponseListener() {
            @Override
            public void onRequestFinished(NetworkRequest finished) {
                if (request.isLoaded()) {
                    ThreadUtils.post(loaded(request));
                }
            }
        });
        RequestDispatcher.getInstance(context).execute(request);
    }

    private Runnable loaded(final BitmapRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                // A tile dropped meanwhile is no longer drawn.
                if (items.containsValue(request)) {
                    listener.onDirtyChanged(true);
                    listener.onRedrawRequested();
                }
            }
        };
    }

    /**
     * Drops, unless busy, the tiles of another zoom or more than one tile away from the box (the
     * loader fetches one tile beyond each edge). True when any was dropped.
     */
    public boolean update(int zoom, GeoBoundingBox bbox, boolean busy) {
        boolean changed = false;
        // While busy, nothing is dropped and false is returned.
        if (busy) {
            return changed;
        }
        for (Iterator<Map.Entry<String, BitmapRequest>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, BitmapRequest> item = it.next();
            String[] position = item.getKey().split("/");
            int tileZoom = Integer.parseInt(position[0]);
            int x = Integer.parseInt(position[1]);
            int y = Integer.parseInt(position[2]);
            // The tile's area widened by one tile on every side, a 3x3 block. For example, tile
            // (10, 20) spans from the top-left of tile (9, 19) to the bottom-right of tile (11,
            // 21).
            GeoBoundingBox near = new GeoBoundingBox(GeoMath.tileBounds(x - 1, y - 1, tileZoom, null).getTopLeft(),
                    GeoMath.tileBounds(x + 1, y + 1, tileZoom, null).getBottomRight());
            if (tileZoom != zoom || !GeoMath.intersectsOrContains(bbox, near)) {
                drop(item.getValue());
                // Removing through the iterator keeps the loop over entrySet valid.
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    private void drop(BitmapRequest request) {
        // Marks the request cancelled so a late network response can see it; a pending disk-cache
        // task is also cancelled, interrupting it if needed.
        request.setCancelled(true);
        if (request.getLoadTask() != null) {
            request.getLoadTask().cancel(true);
        }
        listener.onBitmapReleased(request);
    }

    /**
     * Returns the live map, so changes made by the caller also change the layer's own tiles.
     */
    public HashMap<String, BitmapRequest> getItems() {
        return items;
    }

    /**
     * Drops every tile; the next frame loads them again from the overlay's current URLs.
     */
    public void refresh() {
        release();
    }

    /**
     * Only marks the layer dirty; unlike a loaded tile, it does not request a redraw.
     */
    public void invalidate() {
        listener.onDirtyChanged(true);
    }

    public void release() {
        for (BitmapRequest request : items.values()) {
            drop(request);
        }
        // Cleared after every request has been dropped, so each one reaches onBitmapReleased.
        items.clear();
    }

    public void updateZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setPerspective(boolean perspective) {
        this.perspective = perspective;
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GestureListener getOverlay() {
        return overlay;
    }
}
