/*
 * Base for one-shot HTTP GET tasks. doInBackground fetches the URL from the first parameter and
 * returns either the object built by toResponse or a TaskResult describing the failure.
 * onPostExecute then dispatches on that type. Subclasses supply the parsing of success and error
 * bodies and the two callbacks; the static logging helpers go through Logger.
 */
package com.here.android.mpa.internal;

import android.os.AsyncTask;

import com.here.android.mpa.routing.RouteManager;
import com.here.android.mpa.search.ErrorCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs one URL in the background. A 200 answer is turned into a response by toResponse and handed
 * to onResponse; any other answer, or none, reaches onResult as a TaskResult. Both run on the main
 * thread.
 */
public abstract class AsyncTask2<Progress, Params> extends AsyncTask<Params, Progress, Object> {

    public static boolean isLoggingEnabled() {
        // Logging is on in every Logger mode except NONE.
        return Logger.getMode() != Logger.LogMode.NONE;
    }

    public static void log(String tag, String message) {
        Logger.d(tag, message);
    }

    protected abstract Object toResponse(byte[] response) throws ResponseException;

    protected abstract void onResponse(Object response);

    /**
     * Returns null when the error body is not understood; the HTTP status then decides the error.
     */
    protected abstract TaskResult parseErrorResult(byte[] body) throws ResponseException;

    protected abstract void onResult(TaskResult result);

    @Override
    protected Object doInBackground(Params... params) {
        HttpURLConnection connection = null;
        try {
            // Only params[0] is used; String.valueOf turns a URL or any other object into the
            // address.
            connection = (HttpURLConnection) new URL(String.valueOf(params[0])).openConnection();
            connection.setConnectTimeout(5000);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                return toResponse(IoUtils.readAll(connection.getInputStream()));
            }
            // For a status other than 200, the error body is offered to parseErrorResult first;
            // only when it returns null does the status pick the error through
            // Task.errorCodeForStatus.
            byte[] body = IoUtils.readAll(connection.getErrorStream());
            TaskResult result = parseErrorResult(body);
            return result != null ? result : new TaskResult(Task.errorCodeForStatus(status), null, null);
        } catch (IOException | ResponseException e) {
            // Any I/O or parsing failure, including one thrown by toResponse, becomes
            // NETWORK_COMMUNICATION carrying the exception message.
            return new TaskResult(ErrorCode.NETWORK_COMMUNICATION, null, e.getMessage());
        } finally {
            // Disconnects on every path, after the body has been read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Dispatch is by type, so a TaskResult returned from toResponse would be reported as a
        // failure, and a null response goes to onResponse.
        if (result instanceof TaskResult) {
            onResult((TaskResult) result);
        } else {
            onResponse(result);
        }
    }

    /**
     * Either code may be null: the status fallback above passes null for routeError.
     */
    public static class TaskResult {
        private final ErrorCode errorCode;
        private final RouteManager.Error routeError;

        public TaskResult(ErrorCode errorCode, RouteManager.Error routeError, String details) {
            this.errorCode = errorCode;
            this.routeError = routeError;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public RouteManager.Error getRouteError() {
            return routeError;
        }
    }
}
