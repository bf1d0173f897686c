/*
 * Reports a fixed version string, a version from native code, and whether a constant literal is
 * empty.
 */
package com.nokia.maps;

import com.nokia.maps.annotation.OnlineNative;

@OnlineNative
public class Version {
    public final static String getVersion() {
        return "3.2.2.159";
    }
    public final static boolean isTypeEmpty() {
        // Always false, because the literal has four characters.
        return "TYPE".isEmpty();
    }

    /**
     * Throws UnsatisfiedLinkError if no native implementation has been loaded.
     */
    public final native String getNativeVersion();
}
