/*
 * Declares the operations map code uses to reach its view: touch and animation control, redraw,
 * transform notifications, adding and removing objects, routes and gesture overlays, hit-testing,
 * and tile size. MapViewImpl2 implements it as its eventHandler.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.util.List;

public interface MapViewCallbacks {
	
	boolean handleTouch(MotionEvent e);

	void cancelAnimation();

	void invalidateView();

	/**
	 * In MapViewImpl2, a second start before an end does not notify controller transform listeners
	 * again.
	 */
	void notifyMapTransformStart();
	
	void notifyMapTransformEnd();
	
	/**
	 * isAnimation is passed unchanged to each listener's onMapStateChanged.
	 */
	void notifyTransformChanged(boolean isAnimation);
	
	void notifyAnimation(Map.Animation animation, boolean isAnimation);
	
	boolean addOverlay(GestureListener overlay);
	
	boolean removeOverlay(GestureListener overlay);
	
	boolean addMapObject(MapObject mapObject);
	
	void addMapRoute(MapRoute route);
	
	void removeMapObject(MapObject mapObject);

	void removeMapRoute(MapRoute route);
	
	List<ViewObject> getViewObjects(PointF point);
	
	List<ViewObject> getViewObjectsInRect(RectF rect);
	
	void disposeRenderer();
	
	int getTileSize();
}
