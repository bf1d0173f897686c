/*
 * The unchecked failure that RequestExecutor.execute declares it may throw.
 */
package com.here.android.mpa.internal;

public class RequestException extends RuntimeException {
}
