/*
 * Holds one nested type, MapEngineProperties, which has no members.
 */
package com.here.android.mpa.internal;

public class MapLayer2 {
    public static class MapEngineProperties {
    }
}
