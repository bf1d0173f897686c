/*
 * Keeps the state common to map objects: visibility, a per-zoom-level bit set, z-order, bounding
 * box, an owner and a container held weakly, and an optional RenderItem that receives prepare,
 * viewport and draw calls. Before each frame onPrepare stores the viewport and sets inView; draw
 * then projects the box centre to the screen and passes that offset on. Visibility and z-index
 * changes ask the map view to refresh its objects or drop its renderer. A static registry finds
 * the implementation behind a public MapObject.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapObject;

import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.List;

/**
 * This abstract class represents MapObject common interface
 */
public abstract class MapObjectImpl extends MapObjectBase {
    /**
     * Viewport from the latest onPrepare; draw projects with it, so onPrepare has to run first.
     */
    protected MapViewport projection;
    /**
     * Optional; every hook here checks it for null before forwarding.
     */
    protected RenderItem renderer;
    /**
     * True only when visible and the bit for the current zoom is set; recomputed by each
     * onPrepare.
     */
    protected boolean inView;
    protected GeoBoundingBox boundingBox;

    protected MapViewImpl2 mapView;
    private int zIndex = 4;

    /*
     * Whether this object is rendered
     */
    private boolean visible;

    /*
     * Make this object clickable
     */
    protected boolean clickable = true;

    /**
     * Weak, so this link does not keep the container reachable; getMapContainer returns null once
     * it is cleared or collected.
     */
    private WeakReference<MapContainer> containerRef = new WeakReference<MapContainer>(null);

    /**
     * One bit per zoom level; onPrepare reads the bit at the current zoom to decide inView.
     */
    private BitSet zoomFlags;

    private Context context;

    /**
     * The zoom bits start empty, so the object is never in view until setMapView or a flag setter
     * sets the bit for the current zoom.
     */
    public MapObjectImpl() {
        this.mapView = null;
        this.zIndex = 4;
        this.visible = true;
        zoomFlags = new BitSet();
    }

    /**
     * This function is called right before rendering
     */
    public void onPrepare(int width, int height,
                          MapViewport projection) {

        this.projection = projection;
        // Example: visible with bits 2..18 set gives inView true at zoom 12 and false at zoom 19.
        inView = isVisible() && this.zoomFlags.get(projection.getZoom());

        if (this.renderer != null) {
            this.renderer.onPrepare();
        }
    }

    /**
     * Called when the viewport changes
     */
    public void onViewportChanged(int flags, int varyingArgs) {
        if (this.renderer != null) {
            this.renderer.onViewportChanged();
        }
    }

    public void draw(BitmapTileRenderer renderer,
                     float[] bitmapToView,
                     int width,
                     int height) {
        if (this.renderer != null && inView) {
            // The box centre is projected each frame, so getBoundingBox must be non-null whenever
            // a renderer is set and the object is in view.
            Point p = this.projection.getScreenPoint(this.getBoundingBox().getCenter());
            offsetX = p.x;
            // y is flipped against the height. Example: height 800 and p.y 300 give offsetY 500.
            offsetY = height - p.y;
            this.renderer.draw(renderer, bitmapToView, offsetX, offsetY);
        }
    }

    public List<GlResource> getGeometries() {
        if (this.renderer != null) {

            return this.renderer.getGeometries();
        }
        return null;
    }

    
    public GeoBoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(GeoBoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void setMapView(MapViewImpl2 mapView) {

        // A null or unchanged view is ignored; a new one sets every zoom bit from its minimum to
        // its maximum zoom.
        if (mapView != null && mapView != this.mapView) {
            this.mapView = mapView;
            updateFlagsFromMap(true);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean enable) {
        if (enable != visible) {
            visible = enable;
            // Hiding clears all zoom bits in the map's range and showing sets them all, replacing
            // earlier per-level choices in that range.
            updateFlagsFromMap(enable);
            requestRedraw();
        }
    }

    void refreshMapState() {
        if (mapView != null) {
            mapView.refreshObjects();
        }
    }

    /**
     * Getter for zIndex parameter
     * @return the Z-Index
     */
    public int getZIndex() {
        return zIndex;
    }

    /*
     * Setter for zIndex parameter
     */
    public void setZIndex(int zIndex) {
        Preconditions.checkArgument(zIndex >= 0,
                "Z index should be >= 0.");
        // Negative values are rejected before anything changes; then the map refreshes its objects
        // and drops its renderer.
        this.zIndex = zIndex;
        refreshMapState();
        requestRedraw();
    }

    public void setOffset(PointF offset) {
        // The next draw that renders this object overwrites these values from the projection.
        if (offset.x != offsetX || offset.y != offsetY) {
            offsetX = offset.x;
            offsetY = offset.y;
        }
    }

    public void setContext (Context context){
        this.context = context;
    }

    public boolean isClickable() {
        return clickable;
    }

    void requestRedraw() {
        if (mapView != null) {
            mapView.disposeRenderer(); //force redraw
        }
    }

    void setOwner(MapViewImpl owner) {
        this.ownerRef = new WeakReference<>(owner);
    }

    WeakReference<MapViewImpl> ownerRef = new WeakReference<>(null);

    MapViewImpl getOwner(){
        return ownerRef.get();
    }

    public boolean intersects(RectF rectF, GeoBoundingBox geoBox) {

        GeoBoundingBox bb = getBoundingBox();
        if (bb != null) {
            // True when the object's box lies inside geoBox or overlaps it; an object without a
            // box never matches.
            if (geoBox.contains(bb) || GeoMath.intersectsOrContains(geoBox, bb)) {
                return true;
            }
        }
        return false;
    }

    public MapContainer getMapContainer() {
        return containerRef.get();
    }

    public void setMapContainer(MapContainer container) {
        this.containerRef = new WeakReference<MapContainer>(container);
    }

    public void clearMapContainer(){
        this.containerRef.clear();
    }

    public void setFlag(int flag, boolean val) {
        zoomFlags.set(flag, val);
    }

    public void setFlagRange(int start, int end, boolean val) {
        // BitSet.set excludes its end index, so end + 1 makes end inclusive. Example: 2..18 sets
        // 17 bits.
        zoomFlags.set(start, end+1, val);
    }

    public void updateFlagsFromMap(boolean val) {
        if (mapView != null) {
            setFlagRange((int) mapView.getMapController().getMinZoom(), (int) mapView.getMapController().getMaxZoom(), val);
        }
    }

    public BitSet getZoomFlags() {
        // Returns a clone, so callers cannot change this object's bits.
        return (BitSet) zoomFlags.clone();
    }

    private static ObjectRegistry<MapObject, MapObjectImpl> objectToImpl;

    public static void setObjectMap(ObjectRegistry<MapObject, MapObjectImpl> map) {
        objectToImpl = map;
    }

    public static MapObjectImpl forObject(MapObject object) {
        MapObjectImpl impl = null;
        if (object != null) {
            // objectToImpl must be set through setObjectMap before a non-null lookup; a null
            // object returns null without touching it.
            impl = objectToImpl.get(object);
        }
        return impl;
    }
}
