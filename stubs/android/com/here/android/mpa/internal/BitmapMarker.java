/*
 * Stand-in for the vendor renderer's marker drawing (GL side, which cannot be had here). It holds
 * no GL buffers, so there is nothing to release.
 */
package com.here.android.mpa.internal;

public class BitmapMarker {
    public static void releaseStaticBuffers() {
    }
}
