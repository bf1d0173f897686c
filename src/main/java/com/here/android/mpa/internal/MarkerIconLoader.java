package com.here.android.mpa.internal;

import android.graphics.Bitmap;

import com.here.android.mpa.common.Image;

class MarkerIconLoader {
    /**
     * The icon as an ARGB_8888 bitmap, the format the renderer draws; other formats are copied.
     */
    static Image load(Image icon) {
        Bitmap bitmap = icon.getBitmap();
        if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return icon;
        }
        return new Image(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }
}
