/*
 * Stand-in for the vendor's usage reporting service, which cannot be had here. It counts the
 * events it is given and sends nothing.
 */
package com.here.android.mpa.internal;

import android.content.Context;

import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each method except getInstance ignores its arguments and only increments the one shared counter,
 * so only the number of calls is kept, never what they carried.
 */
public class RouteUsageTracker implements ServiceCallbacks {
    private static final RouteUsageTracker INSTANCE = new RouteUsageTracker();

    private final AtomicInteger events = new AtomicInteger();

    public static RouteUsageTracker getInstance() {
        return INSTANCE;
    }

    public void onRouteCalculated(RouteOptions.TransportMode transportMode, Route route) {
        events.incrementAndGet();
    }

    @Override
    public void initialize(Context ctx, boolean engineSupported) {
        events.incrementAndGet();
    }

    @Override
    public void stop() {
        events.incrementAndGet();
    }

    @Override
    public void applyPreferences(MapLayer2.MapEngineProperties preferences, boolean internalCall, boolean basePackage) {
        events.incrementAndGet();
    }

    @Override
    public void applyStyle(RequestType.MapStyle mapStyle, boolean internalCall, boolean basePackage) {
        events.incrementAndGet();
    }

    @Override
    public void onRouteSelected(RouteOptions.TransportMode transportMode, Route route) {
        events.incrementAndGet();
    }

    @Override
    public void setStatus(boolean isActive, String amount) {
        events.incrementAndGet();
    }

    @Override
    public void putSetting(String key, String value) {
        events.incrementAndGet();
    }

    @Override
    public void setKey(String key) {
        events.incrementAndGet();
    }
}
