package com.here.android.mpa.internal;

/**
 * Registered with MapSettings, which never notifies.
 */
public interface ChangeListener {
}
