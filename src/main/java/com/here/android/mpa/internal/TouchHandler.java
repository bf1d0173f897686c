/*
 * Lets a user drag map markers: a long press picks a marker under the finger and stores it in
 * MarkerSelection, touch events then move it, and lifting or cancelling releases it, with
 * listeners told at each step. The selected marker lives in MarkerSelection, not here, so
 * handleTouch acts on whatever marker is selected there. setMap must be called before any handler
 * runs, since each one reads the map.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.MapMarker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Picks up a marker on a long press, drags it with the finger and drops it when the finger lifts.
 */
class TouchHandler {
    private MapViewImpl map;
    /**
     * Copy-on-write, so a listener can be added or removed while a callback loop iterates;
     * addIfAbsent keeps each listener only once.
     */
    private final CopyOnWriteArrayList<MarkerTouchListener> listeners = new CopyOnWriteArrayList<MarkerTouchListener>();

    void setMap(MapViewImpl map) {
        this.map = map;
    }

    void addMarkerTouchListener(MarkerTouchListener listener) {
        listeners.addIfAbsent(listener);
    }

    void removeMarkerTouchListener(MarkerTouchListener listener) {
        listeners.remove(listener);
    }

    /**
     * Selects the top marker at the point, the last one drawn; false when there is none.
     */
    boolean handleLongPress(PointF point) {
        List<ViewObject> objects = map.getViewObjectsAt(point);
        // A null list is treated like an empty one, and the method returns false.
        if (objects != null) {
            for (int i = objects.size() - 1; i >= 0; i--) {
                if (objects.get(i) instanceof MapMarker) {
                    MapMarker marker = (MapMarker) objects.get(i);
                    MarkerSelection.setSelectedMarker(marker);
                    for (MarkerTouchListener listener : listeners) {
                        listener.onMarkerPressed(marker, point);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    boolean handleTouch(MotionEvent event) {
        MapMarker marker = MarkerSelection.getSelectedMarker();
        // With no marker selected the event is left for other handlers by returning false.
        if (marker == null) {
            return false;
        }
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The finger's screen point is turned into a coordinate, so the marker follows the
                // finger.
                marker.setCoordinate(map.screenToGeo(point));
                for (MarkerTouchListener listener : listeners) {
                    listener.onMarkerMoved(marker, point);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release(marker, point);
                break;
            default:
                break;
        }
        // Any other action, such as ACTION_DOWN, is still consumed while a marker is selected.
        return true;
    }

    /**
     * Releases the selected marker where it stands, as when the finger lifts.
     */
    void reset() {
        MapMarker marker = MarkerSelection.getSelectedMarker();
        if (marker != null) {
            release(marker, map.geoToScreen(marker.getCoordinate()));
        }
    }

    private void release(MapMarker marker, PointF point) {
        // The selection is cleared before listeners run, so later touches are not consumed and a
        // listener already sees no selected marker.
        MarkerSelection.setSelectedMarker(null);
        for (MarkerTouchListener listener : listeners) {
            listener.onMarkerReleased(marker, point);
        }
    }
}
