package com.here.android.mpa.internal;

/**
 * Screen offset of a map object, set when it is drawn.
 */
public abstract class MapObjectBase {
    protected float offsetX;
    protected float offsetY;
}
