package com.here.android.mpa.internal;

/**
 * Keeps the tile size the camera was given and the route colours that go with each route type.
 */
public class RotationHelper {
    private static final int[][] ROUTE_COLORS = {
            { 0xFF2A7FFF, 0xFF8CB8FF },
            { 0xFF1FA34A, 0xFF86D39E },
            { 0xFFE06A00, 0xFFF2B27A },
    };

    private static volatile int tileSize;

    public static void setTileSize(int value) {
        tileSize = value;
    }

    /**
     * Primary and secondary ARGB colour for the route type; types past the table wrap around.
     */
    public static int[] getRouteColors(int routeType) {
        return ROUTE_COLORS[Math.abs(routeType) % ROUTE_COLORS.length].clone();
    }
}
