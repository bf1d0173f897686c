/*
 * Single-method callback through which an implementer reacts to being cancelled.
 */
package com.here.android.mpa.internal;

public interface CancellableRequest {
    void onCancelled();
}
