package com.here.android.mpa.mapping;

import com.here.android.mpa.internal.MapObjectGroup;

import java.util.List;

/**
 * A group of map objects that are added to and removed from the map together.
 */
public class MapContainer extends MapObject {
    private final MapObjectGroup group;

    public MapContainer() {
        this(new MapObjectGroup(true));
    }

    private MapContainer(MapObjectGroup group) {
        super(group);
        this.group = group;
    }

    @Override
    public Type getType() {
        return Type.CONTAINER;
    }

    /**
     * Shows or hides the container's members with it.
     */
    @Override
    public void setVisible(boolean visible) {
        group.setGroupVisible(visible);
    }

    public List<MapObject> getAllMapObjects() {
        return group.getObjects();
    }

    public boolean addMapObject(MapObject object) {
        return group.add(object);
    }

    public boolean removeMapObject(MapObject object) {
        return group.remove(object);
    }
}
