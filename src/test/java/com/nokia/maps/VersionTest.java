/*
 * Loads the native library named by the stubs.native property, then checks the Java version
 * string, the type flag and the native version.
 */
package com.nokia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class VersionTest {
    @Test
    public void reportsJavaAndNativeVersions() {
        System.load(System.getProperty("stubs.native"));

        assertEquals("3.2.2.159", Version.getVersion());
        assertFalse(Version.isTypeEmpty());
        assertEquals("native-stand-in-1.0", new Version().getNativeVersion());
    }
}
