package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;

/**
 * Callbacks for map state, animation, transform start and end, generic events and object
 * add/remove. Each passes the originating view, so one listener can serve several maps. To
 * override only some callbacks, subclass MapEventAdapter, e.g. anonymously, since it is abstract.
 */
public interface MapEventListener {

    /**
     * Notifies the callback on a map state change.
     */
    void onMapStateChanged(MapViewImpl2 mapViewImpl, boolean isAnimation);

    /**
     * Notifies the callback on a map animation request.
     */
    void onAnimationRequested(MapViewImpl2 mapViewImpl, Map.Animation animation, boolean isAnimation);

    /**
     * Notifies the callback at the end of a map transform.
     */
    void onTransformEnd(MapViewImpl2 mapViewImpl);


    /**
     * Notifies the callback at the start of a map transform.
     */
    void onTransformStart(MapViewImpl2 mapViewImpl);

    /**
     * Notifies map listeners about a map event.
     */
    public void onMapEvent(MapViewImpl2 mapViewImpl, MapEvent mapEvent);


    /**
     * Notifies the map listeners about the objects added to the map.
     *
     * @param mapViewImpl - map the object was added to
     * @param mapObject - object that was added to the map
     */
    public void onObjectAdded(MapViewImpl2 mapViewImpl, MapObject mapObject);


    /**
     * Notifies the listeners when a map object is removed from the map.
     *
     * @param mapViewImpl - map the object was removed from
     * @param mapObject - object that was removed from the map
     */
    public void onObjectRemoved(MapViewImpl2 mapViewImpl, MapObject mapObject);

    // adapter with empty default implementations of the interface methods
    abstract class MapEventAdapter implements MapEventListener {
        @Override
        public void onMapStateChanged(MapViewImpl2 mapViewImpl, boolean isAnimation) {

        }

        @Override
        public void onAnimationRequested(MapViewImpl2 mapViewImpl, Map.Animation animation, boolean isAnimation) {

        }

        @Override
        public void onTransformEnd(MapViewImpl2 mapViewImpl) {

        }

        @Override
        public void onTransformStart(MapViewImpl2 mapViewImpl) {

        }

        @Override
        public void onMapEvent(MapViewImpl2 mapViewImpl, MapEvent mapEvent) {

        }

        @Override
        public void onObjectAdded(MapViewImpl2 mapViewImpl, MapObject mapObject) {

        }

        @Override
        public void onObjectRemoved(MapViewImpl2 mapViewImpl, MapObject mapObject) {

        }
    }
}
