package com.here.android.mpa.internal;

/**
 * Pixel sizes of the whole world for a tile size m: zoom 2 is m * 2^2, zoom 20 is m * 2^20.
 */
public class ZoomCalculator {
    public static int getMinimumSize(int tileSize) {
        return tileSize << 2;
    }

    public static int getMaximumSize(int tileSize) {
        return tileSize << 20;
    }

    /**
     * The size at zoom 12, the camera's start zoom.
     */
    public static double defaultScale(int tileSize) {
        return tileSize * Math.pow(2.0, 12);
    }
}
