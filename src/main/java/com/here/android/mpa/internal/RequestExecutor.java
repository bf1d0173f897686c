/*
 * Runs a network request; it may fail with the unchecked RequestException.
 */
package com.here.android.mpa.internal;

public interface RequestExecutor {
    void execute(NetworkRequest request) throws RequestException;
}
