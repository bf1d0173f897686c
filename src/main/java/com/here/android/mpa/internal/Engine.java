package com.here.android.mpa.internal;

/**
 * The credentials the web services are called with, read from the map settings.
 */
public class Engine {
    private static volatile Engine instance;

    public static Engine getInstance() {
        if (instance == null) {
            synchronized (Engine.class) {
                if (instance == null) {
                    instance = new Engine();
                }
            }
        }
        return instance;
    }

    public String getAppId() {
        return MapSettings.getDefaultInstance().get(MapSettings.APP_ID_KEY);
    }

    public String getAppCode() {
        return MapSettings.getDefaultInstance().get(MapSettings.APP_TOKEN_KEY);
    }
}
