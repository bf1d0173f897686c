/*
 * Base of every map object: each subclass hands its MapObjectImpl to the constructor, and the
 * visibility and z-index calls go straight to it. A static block registers a lookup with
 * MapObjectImpl that returns an object's impl. This lets internal code reach the private impl
 * field from any MapObject it holds.
 */
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.internal.MapObjectImpl;
import com.here.android.mpa.internal.ObjectRegistry;

/**
 * Something placed on the map. Its state lives in its MapObjectImpl.
 */
public abstract class MapObject extends ViewObject {
    static {
        MapObjectImpl.setObjectMap(new ObjectRegistry<MapObject, MapObjectImpl>() {
            @Override
            public MapObjectImpl get(MapObject object) {
                return object.impl;
            }
        });
    }

    public enum Type {
        MARKER,
        CONTAINER,
        ROUTE
    }

    private final MapObjectImpl impl;

    protected MapObject(MapObjectImpl impl) {
        this.impl = impl;
    }

    public abstract Type getType();

    public void setVisible(boolean visible) {
        impl.setVisible(visible);
    }

    public void setZIndex(int zIndex) {
        impl.setZIndex(zIndex);
    }

    public int getZIndex() {
        return impl.getZIndex();
    }
}
