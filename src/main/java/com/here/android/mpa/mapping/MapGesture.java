package com.here.android.mpa.mapping;

/**
 * The map's gesture handling.
 */
public interface MapGesture {
}
