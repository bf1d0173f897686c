/*
 * Holds a list of map objects kept in ascending z-index order and a separate list of routes, both
 * belonging to the owner view reached through ownerRef. add and remove update the object list and,
 * when ownerRef yields a view, also add or remove the object on that view. The list is re-sorted
 * after add, setZIndex and refreshMapState. applyRouteColors colors routes from a primary and
 * secondary pair that RotationHelper supplies per route type. Object-list methods lock on the
 * list, and add, remove and clear also lock on the group itself.
 */
package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Map objects and routes kept together under one owning view. With syncObjects set, each object
 * takes the group's visibility and z-index when added. setGroupVisible and setZIndex push to all
 * members whatever syncObjects is.
 */
public class MapObjectGroup extends MapObjectImpl {

    /**
     * When true, add copies groupVisible and zIndex onto each new object, remove leaves the object
     * with groupVisible, and clear hides every member.
     */
    private boolean syncObjects = false;


    private ArrayList<MapObject> objects;
    private ArrayList<MapRoute> routes;
    private boolean groupVisible = true;
    private int zIndex;

    /**
     * Route type whose colors are held in primaryColor and secondaryColor; applyRouteColors looks
     * colors up again only when this changes.
     */
    private int routeType;

    private int primaryColor;
    private int secondaryColor;

    public MapObjectGroup(boolean syncObjects) {
        this.syncObjects = syncObjects;
        this.objects = new ArrayList<MapObject>();
        this.routes = new ArrayList<MapRoute>();
    }


    public synchronized boolean add(MapObject object) {
        boolean added = false;
        if (object != null) {
            // Objects of type CONTAINER are refused, so add returns false for them just as for
            // null or for an object already present.
            if (object.getType() == MapObject.Type.CONTAINER) {
                // containers cannot be added to a group
                return false;
            } else {
                synchronized (objects) {
                    if (!objects.contains(object)) {
                        added = objects.add(object);
                        // Re-sorting after each insert keeps the list in ascending z-index order;
                        // Collections.sort is stable, so objects with equal z-indices keep their
                        // insertion order.
                        Collections.sort(objects, new ZIndexComparator());
                        MapViewImpl view = ownerRef.get();
                        // With no owner view, the object stays in the list but is neither put on a
                        // map nor given the group's visibility and z-index.
                        if (view != null) {
                            view.addMapObject(object);
                            if (syncObjects) {
                                object.setVisible(groupVisible);
                                object.setZIndex(zIndex);
                            }
                        }
                    }
                }
            }

        }
        return added;
    }


    public synchronized boolean remove(MapObject object) {
        if (object == null)
            return false;
        synchronized (objects) {
            if (objects.contains(object)) {
                objects.remove(object);
                if (syncObjects)
                    object.setVisible(groupVisible);
                MapViewImpl view = ownerRef.get();
                if (view != null) {
                    view.removeMapObject(object);
                }
            }
        }
        // Also returns true when the object was never a member, since it is absent either way.
        return !objects.contains(object);
    }


    public synchronized boolean clear() {
        synchronized (objects) {
            if (!objects.isEmpty()) {
                // Only the first visible info bubble found among the members, nested containers
                // included, is hidden before the list is emptied.
                hideInfoBubble();
                if (syncObjects) {
                    for (MapObject o : objects) {
                        o.setVisible(false);
                    }
                }
                objects.clear();
            }
        }
        return objects.isEmpty();
    }

    public List<MapObject> getObjects() {
        // Callers receive their own copy of the group's object list
        synchronized (objects) {
            return new ArrayList<MapObject>(objects);
        }
    }

    @Override
    public boolean isVisible() {
        return groupVisible;
    }

    public void setGroupVisible(boolean visible) {
        // An unchanged value returns early, so members whose visibility was set directly are left
        // as they are.
        if (visible == groupVisible)
            return;
        groupVisible = visible;

        synchronized (objects) {
            for (MapObject o : objects) {
                o.setVisible(groupVisible);
            }
        }
    }

    @Override
    public int getZIndex() {
        return zIndex;
    }

    /**
     * Preconditions.checkArgument is given zIndex >= 0. An unchanged value returns early.
     * Otherwise every member gets the group's z-index before the re-sort.
     */
    @Override
    public void setZIndex(int zIndex) {
        Preconditions.checkArgument(zIndex >= 0, "Z index should be >= 0.");
        if (this.zIndex == zIndex)
            return;

        this.zIndex = zIndex;
        synchronized (objects) {
            for (MapObject o : objects) {
                o.setZIndex(this.zIndex);
            }
            Collections.sort(objects, new ZIndexComparator());
        }
    }

    @Override
    void refreshMapState() {
        synchronized (objects) {
            Collections.sort(objects, new ZIndexComparator());
        }
    }

    /**
     * Orders ascending by z-index through subtraction: z-indices 3 and 5 give -2, so the object at
     * 3 sorts first.
     */
    private static class ZIndexComparator implements Serializable, Comparator {

        public int compareZIndex(MapObject obj1, MapObject obj2) {
            if (obj1.getZIndex() != obj2.getZIndex()) {
                return obj1.getZIndex() - obj2.getZIndex();
            } else {
                return obj1.getZIndex() - obj2.getZIndex();
            }

        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareZIndex((MapObject) lhs, (MapObject) rhs);
        }
    }

    void hideInfoBubble() {
        MapObjectGroup.hideInfoBubbleIn(this);
    }

    /**
     * Searches depth-first through markers and nested containers; it stops and returns true at the
     * first marker whose bubble was visible and is now hidden, otherwise it returns false.
     */
    private static boolean hideInfoBubbleIn(MapObjectGroup container) {
        synchronized (container.objects) {
            for (MapObject mo : container.objects) {
                if (mo.getType() == MapObject.Type.MARKER) {
                    MapMarker marker = (MapMarker) mo;
                    if (marker.isInfoBubbleVisible()) {
                        marker.hideInfoBubble();
                        return true;
                    }
                } else if (mo.getType() == MapObject.Type.CONTAINER) {
                    if (hideInfoBubbleIn((MapObjectGroup)MapObjectGroup.forObject(mo)))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Built from objects, ownerRef and groupVisible; 1231/1237 match Boolean.hashCode. Adding or
     * removing objects changes the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((objects == null) ? 0 : objects.hashCode());
        result = prime * result + ((ownerRef == null) ? 0 : ownerRef.hashCode());
        result = prime * result + (groupVisible ? 1231 : 1237);
        return result;
    }

    /**
     * Compares the same three fields that hashCode uses, so equal groups hash alike; two groups
     * with equal members, owner and visibility are equal even if their zIndex or routes differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MapObjectGroup other = (MapObjectGroup) obj;
        if (objects == null) {
            if (other.objects != null)
                return false;
        } else if (!objects.equals(other.objects))
            return false;
        if (ownerRef == null) {
            if (other.ownerRef != null)
                return false;
        } else if (!ownerRef.equals(other.ownerRef))
            return false;
        if (groupVisible != other.groupVisible)
            return false;
        return true;
    }

    void applyRouteColors(int newRouteType) {
        // With no routes nothing happens and routeType keeps its old value, so a later call with
        // the same type will still look its colors up.
        if (routes == null || routes.isEmpty()) {
            return;
        }

        boolean routeColorsChanged = false;

        // Colors are looked up only when the route type changes; then all routes get recolored
        if (routeType != newRouteType) {
            routeColorsChanged = true;
            routeType = newRouteType;

            // The returned array supplies the primary color at index 0 and the secondary color at
            // index 1.
            int[] colors = RotationHelper.getRouteColors(newRouteType);
            primaryColor = colors[0];
            secondaryColor = colors[1];

        }

        synchronized (routes) {
            for (MapRoute mapRoute : routes) {
                RouteAdapter adapter = RouteAdapter.forRoute(mapRoute);
                // A route is recolored when the type has just changed or when its adapter reports
                // that it needs a color update.
                if (routeColorsChanged || adapter.needsColorUpdate()) {
                    // Routes with render type SECONDARY take secondaryColor; every other render
                    // type takes primaryColor.
                    int color = (mapRoute.getRenderType() == MapRoute.RenderType.SECONDARY) ?
                            secondaryColor :
                            primaryColor;
                    adapter.setColor(color);
                }
            }
        }
    }

    void addRoute(MapRoute route) {
        synchronized (routes) {
            // Null and duplicate routes are ignored; this list is only used for coloring in
            // applyRouteColors, and nothing here places the route on the owner view.
            if (route != null && !routes.contains(route)) {
                routes.add(route);
            }
        }
    }

    void removeRoute(MapRoute route) {
        synchronized (routes) {
            if (route != null && routes.contains(route)) {
                routes.remove(route);
            }
        }
    }
}
