/*
 * Holds the state of one HTTP request that is shared between the caller and the dispatcher's
 * worker threads: the target URL, an optional body and content type, the last response code, the
 * attempt count, timestamps and a cancel flag. Subclasses implement handleStream to consume a
 * successful response body, and the listener is told when the request ends.
 */
package com.here.android.mpa.internal;

import java.io.InputStream;
import java.net.URL;

/**
 * @hide
 *
 */
public abstract class NetworkRequest {

    /**
     * @uml.property  name="url"
     */
    private URL url;

    /**
     * @uml.property  name="body"
     */
    private byte[] body;

    /**
     * @uml.property  name="responseCode"
     */
    private int responseCode;

    /**
     * Volatile because it is set from the caller's thread and polled by network and parsing
     * threads while they connect, read and parse.
     */
    private volatile boolean cancelled = false;

    private long requestTime;

    private long responseTime;

    private int retryCount = 0;

    /**
     * Content type of this request.
     */
    private String contentType = null;

    private ResponseListener listener;

    private String label;

    public NetworkRequest(URL url, String label) {
        this.url = url;
        this.label = label;
    }

    public URL getUrl() {
        return url;
    }

    public byte[] getBody() {
        // Returns a copy on every call, so callers cannot change the stored bytes; null means no
        // body, and the dispatcher then leaves the connection at its default method instead of
        // POST.
        return body != null ? body.clone() : null;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * When true, the dispatcher's POST branch sends an empty Content-type header.
     */
    public boolean hasNoContentType() {
        return contentType == null;
    }

    public void setRequestTime(final long requestTime) {
        this.requestTime = requestTime;
    }

    public void setResponseTime(final long responseTime) {
        this.responseTime = responseTime;
    }

    public String getContentType() {
        return contentType;
    }

    public abstract void handleStream(InputStream inputStream);

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * The dispatcher sets this to the attempt number before each connection, and that number
     * includes the checks spent waiting for a network.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
