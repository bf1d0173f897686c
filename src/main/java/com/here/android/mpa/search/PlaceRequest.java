/*
 * Wraps an internal PlaceRequestImpl in the same way Place wraps PlaceData: the static block
 * registers with PlaceRequestImpl one callback that unwraps a request and one that builds a new
 * wrapper. The private constructor leaves that factory as the sole way to create an instance, and
 * the class has no public methods of its own.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.internal.FromInternalConverter;
import com.here.android.mpa.internal.ObjectRegistry;
import com.here.android.mpa.internal.PlaceRequestImpl;

/**
 * A request for the details of one place.
 */
public final class PlaceRequest {
    static {
        PlaceRequestImpl.setConverters(new ObjectRegistry<PlaceRequest, PlaceRequestImpl>() {
            @Override
            public PlaceRequestImpl get(PlaceRequest request) {
                return request.impl;
            }
        }, new FromInternalConverter<PlaceRequest, PlaceRequestImpl>() {
            @Override
            public PlaceRequest convert(PlaceRequestImpl impl) {
                return new PlaceRequest(impl);
            }
        });
    }

    private final PlaceRequestImpl impl;

    private PlaceRequest(PlaceRequestImpl impl) {
        this.impl = impl;
    }
}
