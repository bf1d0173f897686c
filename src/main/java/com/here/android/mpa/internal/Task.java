package com.here.android.mpa.internal;

import com.here.android.mpa.search.ErrorCode;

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
            case 400:
                return ErrorCode.BAD_REQUEST;
            case 401:
                return ErrorCode.UNAUTHORIZED;
            case 403:
                return ErrorCode.FORBIDDEN;
            case 404:
                return ErrorCode.INVALID_PARAMETER;
            case 406:
                return ErrorCode.NOT_ACCEPTABLE;
            case 410:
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
