/*
 * Callback told that a network request has finished, and given that request.
 */
package com.here.android.mpa.internal;

public interface ResponseListener {
    void onRequestFinished(NetworkRequest request);
}
