package com.here.android.mpa.search;

import com.here.android.mpa.internal.PlaceRequestImpl;

/**
 * A request for the details of one place.
 */
public final class PlaceRequest {
    static {
        PlaceRequestImpl.setConverters(request -> request.impl, PlaceRequest::new);
    }

    private final PlaceRequestImpl impl;

    private PlaceRequest(PlaceRequestImpl impl) {
        this.impl = impl;
    }
}
