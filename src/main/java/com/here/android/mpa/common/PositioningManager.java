/*
 * Lazily created singleton that asks the Android LocationManager, through the stored application
 * context, for each provider's last known fix. It converts the newest of these with GeoMath. The
 * listener interface and the two empty enums only declare types; nothing here calls them.
 */
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.here.android.mpa.internal.ApplicationHolder;
import com.here.android.mpa.internal.GeoMath;

/**
 * Reads the position the system last knew.
 */
public class PositioningManager {
    private static volatile PositioningManager instance;

    /**
     * Double-checked locking; because the field is volatile, other threads see a fully constructed
     * instance.
     */
    public static PositioningManager getInstance() {
        if (instance == null) {
            synchronized (PositioningManager.class) {
                if (instance == null) {
                    instance = new PositioningManager();
                }
            }
        }
        return instance;
    }

    /**
     * The newest last-known location of all providers, or null when none has one.
     */
    public GeoPosition getLastKnownPosition() {
        // ApplicationHolder.init must have run first; until then the context is null and this call
        // throws.
        LocationManager locationManager = (LocationManager) ApplicationHolder.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Newest by fix time; because > is strict, a tie is won by the provider listed first.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // null when there are no providers or none of them has a fix.
        return newest != null ? GeoMath.toGeoPosition(newest) : null;
    }

    public interface OnPositionChangedListener {
        void onPositionUpdated(LocationMethod method, GeoPosition position, boolean isMapMatched);

        void onPositionFixChanged(LocationMethod method, LocationStatus status);
    }

    public enum LocationMethod {
    }

    public enum LocationStatus {
    }
}
