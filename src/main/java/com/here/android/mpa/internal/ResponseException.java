/*
 * A checked exception with no fields or message of its own.
 */
package com.here.android.mpa.internal;

public class ResponseException extends Exception {
}
