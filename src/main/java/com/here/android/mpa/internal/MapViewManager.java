/*
 * Drives a tile-based map view: it owns a surface view and a bitmap tile renderer, keeps an
 * ordered list of layers wrapping overlays, and reacts to the renderer's frame callbacks. Before
 * each draw it runs queued post-render tasks, snapshots the camera, updates every layer and
 * requests tiles spiralling out from the view center, then hands visible items to the renderer if
 * a layer reported changes. After each draw it updates layer zoom, notifies render listeners and
 * runs render tasks. Tile work does nothing until setMapHandle has supplied a handle with a
 * controller.
 */
package com.here.android.mpa.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.OnMapRenderListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapViewManager
{
    private Engine engine;
    private boolean needsUpdate = false;
    private String name;

    private BitmapTileRenderer renderer;
    Context appContext;

    /**
     * Written both by updateTiles and by the map event listener; volatile makes each write visible
     * across threads. The constructor's starting value is replaced by the camera's integer zoom on
     * the first tile update.
     */
    private volatile int zoomLevel;
    static long startTime = System.currentTimeMillis();

    MapViewImpl map;
    /**
     * Camera snapshot taken by updateTiles; null until the first update with a map handle.
     */
    MapViewImpl.CameraState mapState;
    MapViewImpl2 mapHandle;
    private MapSurfaceView mapSurfaceView;

    public View getView()
    {
        return mapSurfaceView;
    }

    /**
     * Run at the end of each onPostDraw, then emptied.
     */
    private CopyOnWriteArrayList<Runnable> renderTasks = new CopyOnWriteArrayList<Runnable>();
    /**
     * Filled by postRenderTask and drained at the start of onPreDraw; copy-on-write, so adding
     * from another thread does not disturb a loop in progress.
     */
    private CopyOnWriteArrayList<Runnable> postRenderTasks = new CopyOnWriteArrayList<Runnable>();

    public void postRenderTask(final Runnable renderTask) {
        postRenderTasks.add(renderTask);
    }

    /**
     * Runs the tasks queued when it starts, then removes them; a task posted meanwhile runs on the
     * next frame. onPreDraw calls this before tiles are updated.
     */
    private void runPostRenderTasks()
    {
        synchronized(postRenderTasks)
        {
            final int tasks = postRenderTasks.size();
            for (int i=0; i < tasks; i++)
            {
                postRenderTasks.get(i).run();
            }
            postRenderTasks.subList(0, tasks).clear();
        }

    }


    /**
     * Counts the tasks first, so the loop runs only those present when it starts.
     */
    private void runRenderTasks()
    {
        synchronized(renderTasks)
        {
            final int taskCount = renderTasks.size();
            for(int i=0 ; i<taskCount ; i++ )
            {
                renderTasks.get(i).run();
            }
            renderTasks.clear();
        }
    }

    private long lastUpdate;
    private int offsetX;
    private int offsetY;

    /**
     * Defers the work to the next onPreDraw; inval is captured for that frame, and nothing happens
     * unless a map is attached and the scheme factory reports it is not loaded.
     */
    private void scheduleUpdate(final boolean inval)
    {
        postRenderTask(new Runnable(){
            @Override
            public void run()
            {
                if(map != null && !MapSchemeFactory.getInstance().isLoaded())
                    MapSchemeFactory.getInstance().invalidate(inval, map.getScheme());
            }
        });
    }

    /**
     * Each MapLayer reports back here: released bitmaps go to the renderer, dirty changes drive
     * the needsUpdate flag that flushItems consumes, and redraw requests reach the surface view.
     */
    private MapLayer.MapLayerListener layerListener = new MapLayer.MapLayerListener()
    {
        @Override
        public void onBitmapReleased(BitmapRequest request)
        {
            renderer.releaseTexture(request);

        }

        @Override
        public void onDirtyChanged(boolean dirty)
        {
            // Assigns rather than ORs, so a report of false clears the flag whatever other layers
            // reported.
            needsUpdate = dirty;
        }

        @Override
        public void onRedrawRequested()
        {
            // The constructor creates the first layer before the surface view, so the view can
            // still be null.
            if(mapSurfaceView != null)
                mapSurfaceView.scheduleRedraw();
        }

    };

    /***
     * Map lifecycle callbacks
     */
    private BitmapTileRenderer.RenderCallback mapRenderListener = new BitmapTileRenderer.RenderCallback() {
        @Override
        public void requestRender()
        {
            mapSurfaceView.scheduleRedraw();
        }


        @Override
        public void onPreDraw()
        {
            runPostRenderTasks();
            updateTiles();
            for(OnMapRenderListener listener : renderListeners)
                listener.onPreDraw();
        }


        @Override
        public void onPostDraw(boolean persp, long time)
        {
            updateZoom();
            for(OnMapRenderListener listener : renderListeners)
                listener.onPostDraw(persp, time);
            runRenderTasks();
        }

        @Override
        public void onSizeChanged(int width, int height)
        {
            for(OnMapRenderListener listener : renderListeners)
                listener.onSizeChanged(width, height);
            for (MapLayer layer : layers)
                layer.onSizeChanged(width, height);
        }

        @Override
        public void onGraphicsDetached()
        {
            for(OnMapRenderListener listener : renderListeners)
                listener.onGraphicsDetached();
            releaseResources();
        }

        @Override
        public void onRenderBufferCreated()
        {
            for(OnMapRenderListener listener : renderListeners)
                listener.onRenderBufferCreated();
        }

        @Override
        public void onPerspectiveChanged(boolean perspective)
        {
            final int size = layers.size();
            for(int i = 0; i < size; i++ )
            {
                layers.get(i).setPerspective(perspective);
            }
        }

        @Override
        public void onSurfaceInvalidated()
        {
            for (MapLayer layer : layers)
                layer.invalidate();
        }
    };

    @SuppressLint("NewApi")
    public MapViewManager(Context context, int tileSize, Integer id)
    {
        this.engine = Engine.getInstance();
        this.appContext = context.getApplicationContext();
        baseTileSize = tileSize;
        GestureListener zeroLayer = new GestureListener("", null, -1);
        zeroLayer.setTileSize(tileSize);
        zeroLayer.setId(id);
        addOverlay(zeroLayer);
        zoomLevel = 131072;
        renderer = new BitmapTileRenderer(context, mapRenderListener);
        mapSurfaceView = new MapSurfaceView(context);
        mapSurfaceView.setLayoutParams( new ViewGroup.LayoutParams(       ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mapSurfaceView.attachRenderer(renderer);
        renderer.setClearColor(0xffffffff);
        lastUpdate = 0;
        offsetX = 0; offsetY = 0;
        scheduleUpdate(true);
    }

    private CopyOnWriteArrayList<MapLayer> layers = new CopyOnWriteArrayList<MapLayer>();
    /**
     * Overlays are compared by reference; a duplicate returns false. A new layer is appended and
     * named by its index, e.g. the constructor's base layer becomes "0" and the next "1".
     */
    public boolean addOverlay(GestureListener overlay)
    {
        boolean result = true;
        for(MapLayer layer : layers)
        {
            if(overlay == layer.getOverlay())
            {
                result = false;
                break;
            }
        }
        if(result)
        {
            MapLayer l = new MapLayer(appContext, overlay, layerListener);
            result = layers.add(l);
            if(result)
            {
                l.setName(Integer.toString(layers.size()-1));
                if(mapSurfaceView != null)
                    mapSurfaceView.scheduleRedraw();
            }
        }
        return result;
    }

    /**
     * Returns false when no layer wraps the overlay. Unlike addOverlay, it expects the surface
     * view to exist.
     */
    public boolean removeOverlay(GestureListener overlay)
    {
        boolean res = false;
        MapLayer layer = null;
        for(MapLayer l : layers)
            if(overlay == l.getOverlay())
                layer = l;
        if(layer != null)
        {
            layer.release();
            res = layers.remove(layer);
            markDirty();
            mapSurfaceView.scheduleRedraw();
        }
        return res;
    }

    private boolean dirty;
    /**
     * Updates tiles at once on the calling thread instead of waiting for the next frame.
     */
    public void markDirty()
    {
        dirty = true;
        updateTiles();
    }

    /**
     * Under the manager's lock it snapshots the camera, passes the view to the renderer, updates
     * every layer, requests tiles while holding the map's lock, then flushes items. Returns early
     * until setMapHandle stores a handle.
     */
    private void updateTiles()
    {
        if(mapHandle == null)
            return;
        boolean isPerspective;
        synchronized(this)
        {
            mapState = map.getCameraSnapshot();
            zoomLevel = mapState.getIntegerZoom();
            GeoBoundingBox bbox = mapState.getBounds();
            renderer.updateViewState(mapState, zoomLevel, bbox.getTopLeft(),
                    bbox.getBottomRight(), mapState.getBounds());
            final int size = layers.size();
            for (int i = 0; i < size; i++)
            {
                isPerspective = renderer.isPerspective();
                // A layer is told to work in perspective mode whenever the renderer is in
                // perspective or not idle; the OR keeps needsUpdate true once any layer or the
                // layer listener has set it.
                needsUpdate = layers.get(i).
                        update((int)mapState.getZoom(),mapState.getBounds(), isPerspective || !renderer.isIdle())
                        || needsUpdate;
            }
            synchronized(map) {
                loadTiles((int) mapState.getZoom());
            }
            flushItems();
        }
    }

    /**
     * From zoom 20 up, if the base tile size exceeds 256, every overlay is switched to 256 once;
     * below zoom 20 the base size returns. E.g. base 512: zoom 20 gives 256, and going back to
     * zoom 19 restores 512.
     */
    private void loadTiles(final int zoom)
    {
        final GeoBoundingBox gbb = mapState.getBounds();
        if(gbb == null)
        {
            Log.wtf("WTF", "NULL Viewable Region.");
            return;
        }
        if((zoom) >= 20 && (baseTileSize > 256) && !tileSizeClamped)
        {
            tileSizeClamped = true;
            setTileSize(256);
        }
        else if((zoom) < 20&& tileSizeClamped)
        {
            tileSizeClamped = false;
            setTileSize(baseTileSize);
        }
        // Tiles per axis at this zoom, e.g. zoom 3 gives 8, so valid indices are 0 to 7.
        final int max = (int) Math.pow(2f, zoom);
        int x0 = (int)(GeoMath.toNormalizedX(gbb.getTopLeft()) * max);
        int y0 = (int)(GeoMath.toNormalizedY(gbb.getTopLeft()) * max);

        // A bottom-right longitude of exactly -180 is taken as the far east edge, column max,
        // instead of being converted; the clamp below then makes it max-1.
        int x1 = (gbb.getBottomRight().getLongitude() != -180
                ? (int)(GeoMath.toNormalizedX(gbb.getBottomRight()) * max)
                : max);
        int y1 = (int)(GeoMath.toNormalizedY(gbb.getBottomRight()) * max);
        final int xc = (int)(GeoMath.toNormalizedX(gbb.getCenter()) * max);
        final int yc = (int)(GeoMath.toNormalizedY(gbb.getCenter()) * max);
        // Edge indices are clamped to 0..max-1; the center is not.
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(max-1, x1);
        y1 = Math.min(max-1, y1);

        // Draw the center first
        loadTile(xc, yc, zoom);

        // Then walk outwards ring by ring around the center, as far as the farthest edge
        final int maxDir = Math.max(Math.max(x1-xc, xc-x0), Math.max(y1-yc, yc-y0)) + 1;

        // Each ring is walked clockwise: top row, right column, bottom row, left column. A side
        // may lie one row or column beyond the clamped range, which gives a one-tile margin, while
        // cells along a side stay within the range.
        for(int i=1; i<=maxDir; i++)
        {
            // Top
            final int top = yc-i;
            if(top>=y0-1)
            for(int j=-i;j<=i;j++)
                if((xc+j)>=x0 && (xc+j)<=x1)
                    loadTile(xc+j, top, zoom);


            //Right
            final int right = xc+i;
            if(right<=x1+1)
            for(int j=-i+1;j<=i;j++)
                if((yc+j)>=y0 && (yc+j)<=y1)
                    loadTile(right, yc+j, zoom);

            // Bottom
            final int bottom = yc+i;
            if(bottom<=y1+1)
            for(int j=i-1;j>=-i;j--)
                if((xc+j)>=x0 && (xc+j)<=x1)
                    loadTile(xc+j, bottom, zoom);


            //Left
            final int left = xc-i;
            if(left>=x0-1)
            for(int j=i-1;j>=-i;j--)
                if((yc+j)>=y0 && (yc+j)<=y1)
                    loadTile(left, yc+j, zoom);


        }
    }

    /**
     * Holds the same lock as updateTiles, so it never reads mapState during a snapshot.
     */
    public synchronized void updateZoom() {
        // No camera state before the first tile update with a map.
        if(mapState == null)
            return;
        final int size = layers.size();
        for (int i = 0; i < size; i++)
        {
            layers.get(i).updateZoom((int) mapState.getZoom());
        }
    }
    /**
     * True while overlays use 256 because of the zoom-20 clamp.
     */
    private boolean tileSizeClamped = false;

    /**
     * Applies to every overlay, including the base layer; baseTileSize is left unchanged.
     */
    private void setTileSize(int size) {
        for (MapLayer layer : layers) {
            layer.getOverlay().setTileSize(size);
        }
    }

    /**
     * Requests the same tile coordinates from each layer in list order.
     */
    private void loadTile(int x, int y, int zoom) {
        final int size = layers.size();
        for (int i = 0; i < size; i++) {
            layers.get(i).loadTile(x,y,zoom);
        }
    }

    private int baseTileSize;

    /**
     * A null handle, the current handle, or a handle without a controller is ignored; a redraw is
     * requested in every case.
     */
    public void setMapHandle(MapViewImpl2 handle)
    {
        if(handle != null && handle != mapHandle)
        {
            MapViewImpl controller = handle.getMapController();
            if(controller != null)
            {
                map = controller;
                mapHandle = handle;
                mapHandle.addListener(renderer.stateListener);
                mapHandle.addListener(mapEventListener);
            }
        }
        requestRedraw();
    }

    public void requestRedraw()
    {
        mapSurfaceView.scheduleRedraw();
    }

    public void setName(String name) {
        this.name = name;
    }

    final static Runtime runtime = Runtime.getRuntime();

    /**
     * Runs on graphics detach: frees static bitmap buffers, every layer and the renderer, and
     * queues GL deletes for each data-source object's geometries. With a map attached it also
     * resets the scheme factory and queues a non-invalidating scheme update.
     */
    private void releaseResources()
    {
        BitmapRequest.releaseAll();
        BitmapMarker.releaseStaticBuffers();
        for (MapLayer layer : layers)
        {
            layer.release();
        }
        for(MapObject object : dataSource.getObjects())
        {
            setPlaces(MapObjectImpl.forObject(object).getGeometries());
        }
        renderer.release();
        if(map != null)
        {
            MapSchemeFactory.getInstance().reset();
            scheduleUpdate(false);
        }
    }

    /**
     * Needs at least one layer, which the constructor supplies. E.g. layer 0 holds A and B, and
     * layer 1 holds A loaded, B not loaded and C loaded; the result is both of layer 0's items
     * plus layer 1's A. Capacity is layer 0's count times the layer count.
     */
    public ArrayList<BitmapRequest> getVisibleItems()
    {
        ArrayList<BitmapRequest> returnValue = new ArrayList<BitmapRequest>(layers.get(0).getItems().size() * layers.size());
        HashMap<String, BitmapRequest> baseItems = layers.get(0).getItems();

        // taking out all items from the first layer.
        for ( java.util.Map.Entry<String, BitmapRequest> e : baseItems.entrySet()){
            returnValue.add(e.getValue());
        }

        // for the other layers, add the items whose key also exists in the first layer and which are loaded.
        for (int i=1; i<layers.size(); i++ ){
            for (java.util.Map.Entry<String, BitmapRequest> e : layers.get(i).getItems().entrySet()){
                if (baseItems.get(e.getKey()) != null ){
                    if (e.getValue().isLoaded())
                        returnValue.add(e.getValue());
                }
            }
        }
        return returnValue;
    }

    // Hands the visible items to the renderer when a layer reported changes.
    public void flushItems()
    {
        if(needsUpdate)
        {
            needsUpdate =false;
            renderer.setIncomingItems(getVisibleItems());
        }
    }

    /**
     * Forwards map events to redraws; onObjectAdded asks the renderer itself to redraw.
     */
    private MapEventListener mapEventListener = new MapEventListener.MapEventAdapter() {
        @Override public void onObjectAdded(MapViewImpl2 mapHandle, MapObject outObj) {
            refreshView();
        }

        @Override public void onTransformStart(MapViewImpl2 mapHandle)
        {
            mapSurfaceView.scheduleRedraw();
        }
        @Override public void onTransformEnd(MapViewImpl2 mapHandle)
        {
            mapSurfaceView.scheduleRedraw();
        }
        @Override
        public void onAnimationRequested(MapViewImpl2 mapHandle, Map.Animation type, boolean isAnimation)
        {
            // The map's zoom is adopted only when the handle flags a pending zoom change, and that
            // flag is then cleared; every animation request still schedules a redraw.
            final int newZoomLevel = map.getIntegerZoom();
            if(newZoomLevel != zoomLevel && MapViewManager.this.mapHandle != null && MapViewManager.this.mapHandle.zoomChangePending)
            {
                zoomLevel = newZoomLevel;
                MapViewManager.this.mapHandle.zoomChangePending = false;
            }

            mapSurfaceView.scheduleRedraw();
        }
    };

    /**
     * Set by setDataSource; releaseResources walks its objects.
     */
    MapObjectGroup dataSource;

    public void setDataSource(MapObjectGroup dataSource) {
        this.renderer.setMapObjectManager(dataSource);
        this.dataSource = dataSource;
    }

    /**
     * Queues the resources for deletion by the renderer's GL code.
     */
    public void setPlaces(List<GlResource> places) {
        this.renderer.queueGlDeletes(places);
    }

    public void refreshView()
    {
        if(renderer != null)
            this.renderer.requestRedraw();
    }

    public void resume()
    {
        mapSurfaceView.resumeRendering();
    }

    public void pause()
    {
        mapSurfaceView.pauseRendering();
    }

    /**
     * Takes the same lock as updateTiles. flushItems hands items over only if a layer has set
     * needsUpdate.
     */
    public void refreshAll()
    {
        synchronized(this)
        {
            for (MapLayer layer : layers)
            {
                layer.refresh();
            }
            flushItems();
        }
    }
    /**
     * Copy-on-write, so listeners added or removed during a callback do not affect the loop in
     * progress.
     */
    private CopyOnWriteArrayList<OnMapRenderListener> renderListeners = new CopyOnWriteArrayList<OnMapRenderListener>();

    /**
     * Adding a listener that is already registered does nothing.
     */
    public void addRenderListener(OnMapRenderListener listener)
    {
        renderListeners.addIfAbsent(listener);
    }

    public void removeRenderListener(OnMapRenderListener listener)
    {
        renderListeners.remove(listener);
    }
}
