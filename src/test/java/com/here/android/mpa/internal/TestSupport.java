package com.here.android.mpa.internal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.here.android.mpa.stubs.ServiceStandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the web-service stand-in and gives the settings the credentials the services ask for.
     */
    public static ServiceStandIn services() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationHolder.init(context);
        MapSettings settings = MapSettings.getInstance(context);
        settings.set(MapSettings.APP_ID_KEY, "test-app");
        settings.set(MapSettings.APP_TOKEN_KEY, "test-code");
        return ServiceStandIn.start();
    }

    /**
     * Opens a map view the way an app does and lays it out at the given size.
     */
    public static MapViewImpl2 openMap(int width, int height) {
        return layOut(newMap(), width, height);
    }

    /**
     * A map view with its controller attached, not yet laid out.
     */
    public static MapViewImpl2 newMap() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationHolder.init(context);
        MapViewImpl2 view = new MapViewImpl2(context) { };
        view.setViewOptions(256, null);
        MapViewImpl controller = new MapViewImpl();
        controller.setEngine(view.getEventHandler());
        view.attachController(controller);
        return view;
    }

    public static MapViewImpl2 layOut(MapViewImpl2 view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Waits for work on other threads, running what they post to the paused main looper meanwhile.
     */
    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
