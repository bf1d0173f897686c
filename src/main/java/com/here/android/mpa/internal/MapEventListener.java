package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;

/**
 * Callbacks for map state, animation, disposal, updates, generic events and object add/remove.
 * Each passes the originating view, so one listener can serve several maps. To override only some
 * callbacks, subclass MapEventAdapter, e.g. anonymously, since it is abstract.
 */
public interface MapEventListener {

    /**
     * Notifies the callback on a map state change.
     */
    void onMapStateChanged(MapViewImpl2 mapViewImpl, boolean bUnnoticeable);

    /**
     * Notifies the callback on a map animation request.
     */
    void onAnimationRequested(MapViewImpl2 mapViewImpl, Map.Animation animation, boolean bAnimating);

    /**
     * Notifies the callback on a map being disposed.
     */
    void onMapDisposed(MapViewImpl2 mapViewImpl);


    /**
     * Notifies the callback on a map being updated.
     */
    void onMapUpdated(MapViewImpl2 mapViewImpl);

    /**
     * Notifies map listeners about a map event.
     */
    public void onMapEvent(MapViewImpl2 mapViewImpl, MapEvent mapEvent);


    /**
     * Notifies the map listeners about the objects added to the map.
     *
     * @param mapViewImpl - map the object was added to
     * @param mapObjectImpl - object that was added to the map
     */
    public void onObjectAdded(MapViewImpl2 mapViewImpl, MapObject mapObjectImpl);


    /**
     * Notifies the listeners when a map object is removed from the map.
     *
     * @param mapViewImpl - map the object was removed from
     * @param mapObjectImpl - object that was removed from the map
     */
    public void onObjectRemoved(MapViewImpl2 mapViewImpl, MapObject mapObjectImpl);

    // adapter with empty default implementations of the interface methods
    abstract class MapEventAdapter implements MapEventListener {
        @Override
        public void onMapStateChanged(MapViewImpl2 mapViewImpl, boolean bUnnoticeable) {

        }

        @Override
        public void onAnimationRequested(MapViewImpl2 mapViewImpl, Map.Animation animation, boolean bAnimating) {

        }

        @Override
        public void onMapDisposed(MapViewImpl2 mapViewImpl) {

        }

        @Override
        public void onMapUpdated(MapViewImpl2 mapViewImpl) {

        }

        @Override
        public void onMapEvent(MapViewImpl2 mapViewImpl, MapEvent mapEvent) {

        }

        @Override
        public void onObjectAdded(MapViewImpl2 mapViewImpl, MapObject mapObjectImpl) {

        }

        @Override
        public void onObjectRemoved(MapViewImpl2 mapViewImpl, MapObject mapObjectImpl) {

        }
    }
}
