/*
 * Turns raw touch events into pending pan and zoom amounts, and applies them to the map view once
 * per frame. onTouch feeds each move to gather and then records the pointers still down; gather
 * compares those recorded positions with the new event. update applies the accumulated pan and
 * zoom and resets them. gather and update are synchronized on the handler, so an update cannot
 * interleave with a half-gathered change.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers one-finger drags and two-finger pinches from touch events; update, called each frame,
 * applies them to the camera.
 */
public class MapGestureHandler implements MapGesture {
    private final MapViewImpl map;
    /**
     * Pointers as of the previous event; gather reads them as the "before" positions.
     */
    private final List<TouchPoint> pointers = new ArrayList<TouchPoint>();
    /**
     * Where the pending pan began; null means no pan is waiting for update.
     */
    private PointF panStart;
    private PointF panEnd;
    /**
     * Zoom levels accumulated since the last update; several pinch moves add up.
     */
    private double zoomChange;
    private PointF zoomAnchor;

    public MapGestureHandler(MapViewImpl map) {
        this.map = map;
    }

    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // Runs before pointers is refreshed, so gather still sees the previous positions.
            gather(event);
        }
        // The tracked pointers become the ones still down after this event.
        pointers.clear();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                // On ACTION_POINTER_UP, the lifted finger is left out so only the remaining ones
                // are tracked.
                if (action != MotionEvent.ACTION_POINTER_UP || i != event.getActionIndex()) {
                    pointers.add(new TouchPoint(event.getX(i), event.getY(i), event.getPointerId(i)));
                }
            }
        }
        view.invalidate();
        return true;
    }

    private synchronized void gather(MotionEvent event) {
        // Both the previous and the current event must have exactly one pointer, so a move during
        // which a finger was added or lifted is not gathered.
        if (pointers.size() == 1 && event.getPointerCount() == 1) {
            if (panStart == null) {
                // Only the first move after an update sets the start, so several moves between
                // frames pan from that first point to the latest end.
                panStart = new PointF(pointers.get(0).getPoint().x, pointers.get(0).getPoint().y);
            }
            panEnd = new PointF(event.getX(), event.getY());
        } else if (pointers.size() == 2 && event.getPointerCount() == 2) {
            TouchPoint first = new TouchPoint(event.getX(0), event.getY(0), event.getPointerId(0));
            TouchPoint second = new TouchPoint(event.getX(1), event.getY(1), event.getPointerId(1));
            double before = pointers.get(0).distanceTo(pointers.get(1));
            // A zero previous distance would divide by zero, so coinciding fingers add no zoom.
            if (before > 0) {
                // Doubling the finger distance zooms in by one level.
                zoomChange += Math.log(first.distanceTo(second) / before) / Math.log(2.0);
                zoomAnchor = new PointF((event.getX(0) + event.getX(1)) / 2.0F, (event.getY(0) + event.getY(1)) / 2.0F);
            }
        }
    }

    public synchronized void update() {
        if (panStart != null) {
            map.panByPoints(panStart, panEnd);
            // The pan sends only a transform start; redraw sends its end.
            map.redraw();
            panStart = null;
        }
        // The new level is the current zoom plus the gathered change, anchored at the midpoint of
        // the last pinch event, and it is applied without animation.
        if (zoomChange != 0.0) {
            map.zoomAround(map.getZoom() + zoomChange, zoomAnchor, Map.Animation.NONE);
            zoomChange = 0.0;
        }
    }
}
