/*
 * Callback interface whose one method receives a result of type T together with an ErrorCode.
 */
package com.here.android.mpa.search;

public interface ResultListener<T> {
    void onCompleted(T data, ErrorCode error);
}
