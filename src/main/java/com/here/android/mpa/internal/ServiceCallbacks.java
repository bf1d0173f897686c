/*
 * Declares eight callbacks a service implementation receives: start-up with a context and an
 * engine-support flag, stop, preference and style application, route selection, status updates, a
 * key/value setting and a key; no call order is defined here.
 */
package com.here.android.mpa.internal;

import android.content.Context;

import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;

public interface ServiceCallbacks {
  void initialize(Context ctx, boolean engineSupported);

  void stop();

  void applyPreferences(MapLayer2.MapEngineProperties preferences, boolean internalCall, boolean basePackage);

  void applyStyle(RequestType.MapStyle mapStyle, boolean internalCall, boolean basePackage);

  void onRouteSelected(RouteOptions.TransportMode transportMode, final Route route);

  void setStatus(boolean isActive, String amount);

  void putSetting(String key, String value);

  void setKey(String key);

}
