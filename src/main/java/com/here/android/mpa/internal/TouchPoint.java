/*
 * Holds a mutable screen position and pointer id that are reused through set, with distance,
 * equality and hashing defined on the position alone.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;

/**
 * A screen position together with a touch pointer id.
 */
class TouchPoint {
	
	int id;
	private PointF point = new PointF();
	
	public TouchPoint(float x, float y, int id) {
		point.x = x;
		point.y = y;
		this.id = id;
	}

	/**
	 * Overwrites in place, so a PointF taken earlier from getPoint sees the new values.
	 */
	public void set(float x, float y, int id) {
		point.x = x;
		point.y = y;
		this.id = id;
	}
	
	public PointF getPoint() {
		return point;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Euclidean pixel distance: from (0, 0) to (3, 4) gives 5.
	 */
	public double distanceTo(TouchPoint anotherPoint) {
		return Math.sqrt((anotherPoint.point.x - point.x) * (anotherPoint.point.x - point.x) + 
												 (anotherPoint.point.y - point.y) * (anotherPoint.point.y - point.y));
	}

	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TouchPoint))
            return false;
        TouchPoint p2 = (TouchPoint) obj;
        // The id is ignored, so two pointers at the same spot are equal; hashCode likewise uses
        // only x and y.
        return (point.x == p2.point.x) && (point.y == p2.point.y);
    }

	@Override
	public int hashCode() {
		int h1 = 7;
        h1 = 37 * h1 + Float.floatToIntBits(point.x);
        h1 = 37 * h1 + Float.floatToIntBits(point.y);
        return h1;
	}

	@Override
	public String toString() {
		return "TouchPoint x: " + point.x + " y:" + point.y;
	}
}
