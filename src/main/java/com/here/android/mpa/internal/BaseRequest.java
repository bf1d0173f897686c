package com.here.android.mpa.internal;

import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ResultListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to a places service whose result goes to a ResultListener.
 */
public abstract class BaseRequest<T> {
    String id;
    Map<String, String> parameters = new HashMap<>();
    final RequestType.Kind requestKind;

    BaseRequest(RequestType.Kind kind) {
        this.requestKind = kind;
    }

    /**
     * The listener is held weakly while the request runs.
     */
    public ErrorCode execute(ResultListener<T> listener) {
        startRequest(new WeakReference<>(listener));
        return getErrorCode();
    }

    public boolean cancel() {
        return cancelRequest();
    }

    abstract ErrorCode getErrorCode();

    abstract void startRequest(WeakReference<ResultListener<T>> listener);

    abstract boolean cancelRequest();

    void notifyListener(ResultListener<T> listener, T data, ErrorCode error) {
        listener.onCompleted(data, error);
    }
}
