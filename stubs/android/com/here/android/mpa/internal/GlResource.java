/*
 * Stand-in for a handle to a GL-side resource of the vendor renderer, which cannot be had here.
 */
package com.here.android.mpa.internal;

public class GlResource {
}
