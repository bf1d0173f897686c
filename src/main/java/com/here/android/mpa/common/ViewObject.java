package com.here.android.mpa.common;

/**
 * Anything the map view can report at a screen point.
 */
public abstract class ViewObject {
}
