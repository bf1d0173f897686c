package com.here.android.mpa.internal;

import android.content.Context;

/**
 * Holds the application context for code that is not handed one.
 */
public class ApplicationHolder {
    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
