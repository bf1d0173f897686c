/*
 * Holds the request-kind enum, place or places lookup, and an empty MapStyle type.
 */
package com.here.android.mpa.internal;

public class RequestType {
    public enum Kind {
        PLACE,
        PLACES_LOOKUP
    }

    public static class MapStyle {
    }
}
