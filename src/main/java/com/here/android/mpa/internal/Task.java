package com.here.android.mpa.internal;

import com.here.android.mpa.search.ErrorCode;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background job that delivers exactly one of onSuccess or onError, and nothing once cancelled.
 */
public abstract class Task<P, R> {
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public abstract void start();

    /**
     * Returns false when a result was already delivered or the task was already cancelled.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return finished.compareAndSet(false, true);
    }

    protected abstract void onSuccess(R result);

    protected abstract void onError(Failure failure);

    protected void deliverSuccess(R result) {
        if (finished.compareAndSet(false, true)) {
            onSuccess(result);
        }
    }

    protected void deliverError(ErrorCode errorCode) {
        if (finished.compareAndSet(false, true)) {
            onError(new Failure(errorCode));
        }
    }

    /**
     * The error a web service's HTTP status stands for; 0 or less means no answer came.
     */
    public static ErrorCode errorCodeForStatus(int status) {
        switch (status) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return ErrorCode.BAD_REQUEST;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return ErrorCode.UNAUTHORIZED;
            case HttpURLConnection.HTTP_FORBIDDEN:
                return ErrorCode.FORBIDDEN;
            case HttpURLConnection.HTTP_NOT_FOUND:
                return ErrorCode.INVALID_PARAMETER;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                return ErrorCode.NOT_ACCEPTABLE;
            case HttpURLConnection.HTTP_GONE:
                return ErrorCode.RESOURCE_GONE;
            default:
                return (status >= 400 && status < 500) ? ErrorCode.INVALID_OPERATION : ErrorCode.NETWORK_COMMUNICATION;
        }
    }

    public class Failure {
        private final ErrorCode errorCode;

        Failure(ErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }
    }
}
