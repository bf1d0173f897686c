package com.here.android.mpa.internal;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /**
     * Runs the task on the main thread, after what is already queued there.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
