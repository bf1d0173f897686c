/*
 * Stand-in for the vendor's GL surface view, which cannot be had here. While resumed it runs one
 * frame on the main thread per redraw request (the renderer callback's onPreDraw, then onPostDraw)
 * and passes size and attach/detach changes on; it draws nothing.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

public class MapSurfaceView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BitmapTileRenderer renderer;
    private volatile boolean resumed;
    private volatile boolean framePending;
    private long lastFrameTime = SystemClock.uptimeMillis();

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            framePending = false;
            if (resumed) {
                long now = SystemClock.uptimeMillis();
                renderer.callback.onPreDraw();
                renderer.callback.onPostDraw(false, now - lastFrameTime);
                lastFrameTime = now;
            }
        }
    };

    public MapSurfaceView(Context context) {
        super(context);
    }

    public void attachRenderer(BitmapTileRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Requests that arrive before the frame runs share it.
     */
    public void scheduleRedraw() {
        if (resumed && !framePending) {
            framePending = true;
            handler.post(frame);
        }
    }

    public void pauseRendering() {
        resumed = false;
    }

    public void resumeRendering() {
        resumed = true;
        scheduleRedraw();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.callback.onSizeChanged(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        renderer.callback.onRenderBufferCreated();
    }

    @Override
    protected void onDetachedFromWindow() {
        renderer.callback.onGraphicsDetached();
        super.onDetachedFromWindow();
    }
}
