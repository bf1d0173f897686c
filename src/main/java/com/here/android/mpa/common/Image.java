/*
 * Wraps an Android Bitmap without copying it; getBitmap returns that same object.
 */
package com.here.android.mpa.common;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
