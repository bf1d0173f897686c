package com.here.android.mpa.internal;

/**
 * Wraps an internal object in its public type.
 */
public interface FromInternalConverter<P, I> {
    P convert(I internalObject);
}
