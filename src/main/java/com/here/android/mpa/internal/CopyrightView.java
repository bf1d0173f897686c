package com.here.android.mpa.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Provides a graphical view for required copyrights to be shown on the screen.
 */
public class CopyrightView extends MapViewBase {

    protected ImageView copyrightImage;
    /**
     * Starts at (0, 0); nothing in this class changes it.
     */
    private Point size = new Point(0, 0);

    public CopyrightView(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    public void loadCopyrightImage(MapViewImpl2 mapView) {
        // Each call replaces any earlier ImageView, so it is rebuilt rather than reused.
        copyrightImage = new ImageView(context);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int dpi = metrics.densityDpi;
        // pick the image matching the screen density
        InputStream stream = null;
        // Ranges rest on the standard density constants (low 120, medium 160). For example, 120
        // dpi picks ldpi, 160 picks mdpi and 240 picks hdpi. A density of 0 or below matches no
        // branch and leaves stream null.
        if (dpi > 0 && dpi <= DisplayMetrics.DENSITY_LOW) {
            stream = this.getClass().getResourceAsStream("/com/lbsp/android/resources/drawable-ldpi/copyright_navteq.png");
        } else if (dpi > DisplayMetrics.DENSITY_LOW && dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            stream = this.getClass().getResourceAsStream("/com/lbsp/android/resources/drawable-mdpi/copyright_navteq.png");
        } else if (dpi > DisplayMetrics.DENSITY_MEDIUM) {
            stream = this.getClass().getResourceAsStream("/com/lbsp/android/resources/drawable-hdpi/copyright_navteq.png");
        }
        Bitmap img = BitmapFactory.decodeStream(stream);
        // The stream is closed once decoding is done, before the bitmap is set.
        IoUtils.closeQuietly(stream);
        copyrightImage.setImageBitmap(img);
    }

    public Point getSize() {
        return size;
    }


    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }
}
