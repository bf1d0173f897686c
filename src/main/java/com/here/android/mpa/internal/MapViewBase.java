/*
 * Base ViewGroup for the map views, keeping the context, settings and engine for subclasses to
 * use.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.view.ViewGroup;

public abstract class MapViewBase extends ViewGroup {
    protected Context context;
    protected MapSettings settings;
    protected Engine engine;

    public MapViewBase(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first with the same specs, then the group sets its own measured
        // size.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
