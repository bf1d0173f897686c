/*
 * Class with no fields or methods; it holds no state and has no behaviour.
 */
package com.here.android.mpa.internal;

public class BaseCache {
}
