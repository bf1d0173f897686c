/*
 * Stand-in for the vendor renderer's scheme loader, which cannot be had here. Loading a scheme's
 * render resources is reduced to recording which scheme was loaded.
 */
package com.here.android.mpa.internal;

public class MapSchemeFactory {
    private static final MapSchemeFactory INSTANCE = new MapSchemeFactory();

    private volatile String loadedScheme;

    public static MapSchemeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The vendor's usage reporter, which map views tell of scheme changes.
     */
    public static ServiceCallbacks create() {
        return RouteUsageTracker.getInstance();
    }

    public void invalidate(boolean full, String scheme) {
        loadedScheme = scheme;
    }

    /**
     * Whether the scheme now in the settings is the one loaded.
     */
    public boolean isLoaded() {
        return loadedScheme != null && loadedScheme.equals(MapSettings.getDefaultInstance().get(MapSettings.MAP_SCHEME_KEY));
    }

    public void reset() {
        loadedScheme = null;
    }
}
