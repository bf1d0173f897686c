package com.here.android.mpa.internal;

/**
 * Finds the internal object behind a public one.
 */
public interface ObjectRegistry<P, I> {
    I get(P publicObject);
}
