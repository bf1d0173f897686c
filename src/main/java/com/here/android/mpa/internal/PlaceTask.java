/*
 * Runs a single place request against the places service. start builds the URL, with either the
 * place id in the path or a lookup by source and id, followed by the caller's parameters and the
 * app credentials. It then sends a NetworkRequest through the RequestDispatcher. The response body
 * is parsed as PlaceData and delivered as a Place, while a non-OK status or an unreadable body is
 * delivered as an error code. cancel marks the request in flight and then cancels the task.
 */
package com.here.android.mpa.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.here.android.mpa.routing.RestJsonParser;
import com.here.android.mpa.search.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one place from the places service, by place id or by a lookup source and id, and
 * delivers it as a Place.
 */
abstract class PlaceTask<T> extends Task<Void, T> {
    private static final String PLACES_URL = "https://places.api.here.com/places/v1/places";

    /**
     * PLACES_LOOKUP selects the lookup path; every other kind uses the id.
     */
    private final RequestType.Kind kind;
    private final String id;
    private String lookupSource;
    private String lookupId;
    /**
     * Starts as an empty map, so buildUrl works when no parameters are set.
     */
    private Map<String, String> parameters = new HashMap<>();
    /**
     * Volatile so that cancel, possibly on another thread, sees the request start stored.
     */
    private volatile NetworkRequest networkRequest;

    PlaceTask(RequestType.Kind kind) {
        this(kind, null);
    }

    PlaceTask(RequestType.Kind kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    void setLookup(String source, String id) {
        this.lookupSource = source;
        this.lookupId = id;
    }

    /**
     * Sent as query parameters, ahead of the credentials.
     */
    void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void start() {
        URL url;
        try {
            url = new URL(buildUrl());
        } catch (MalformedURLException e) {
            // No request is sent in this case; the caller gets INVALID_PARAMETER.
            deliverError(ErrorCode.INVALID_PARAMETER);
            return;
        }

        NetworkRequest request = new NetworkRequest(url, "place") {
            @Override
            public void handleStream(InputStream inputStream) {
                PlaceData data;
                try {
                    // The whole body is read into memory and decoded as UTF-8 before parsing.
                    String body = new String(IoUtils.readAll(inputStream), Charset.forName("UTF-8"));
                    data = RestJsonParser.getInstance().parse(body, PlaceData.class);
                } catch (IOException | RuntimeException e) {
                    data = null;
                }

                // An empty body parses to null and counts as unreadable too.
                if (data == null) {
                    deliverError(ErrorCode.NETWORK_COMMUNICATION);
                } else {
                    deliverPlace(data);
                }
            }
        };

        // The dispatcher calls this once, after parsing or after its last failed attempt, whose
        // failure is delivered here.
        request.setListener(new ResponseListener() {
            @Override
            public void onRequestFinished(NetworkRequest finished) {
                int code = finished.getResponseCode();
                // For a 200 response this does nothing, since handleStream has already delivered
                // either the place or an error.
                if (code != HttpURLConnection.HTTP_OK) {
                    deliverError(errorCodeForStatus(code));
                }
            }
        });

        // Stored before execute, so a cancel that arrives while the request runs can still flag
        // it.
        networkRequest = request;
        RequestDispatcher.getInstance(ApplicationHolder.getAppContext()).execute(request);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        NetworkRequest request = networkRequest;
        if (request != null) {
            request.setCancelled(true);
        }
        // Flags the request first, so a response still on its way can see that the task was
        // cancelled.
        return super.cancel(mayInterruptIfRunning);
    }

    @SuppressWarnings("unchecked")
    private void deliverPlace(PlaceData data) {
        // The cast is unchecked; it holds only when a subclass uses PlaceData.toPlace's result
        // type as T.
        deliverSuccess((T) PlaceData.toPlace(data));
    }

    private String buildUrl() {
        Uri.Builder builder = Uri.parse(PLACES_URL).buildUpon();

        if (kind == RequestType.Kind.PLACES_LOOKUP) {
            // Gives the path ".../places/lookup?source=S&id=I" with both values query-encoded.
            builder.appendPath("lookup")
                    .appendQueryParameter("source", lookupSource)
                    .appendQueryParameter("id", lookupId);
        } else {
            // Place ids go into the path as given, since they can carry ";context=..." parts.
            builder.appendEncodedPath(id);
        }

        // The entries of a HashMap come in no fixed order. For example, id "x1" with {"size": "5"}
        // gives "places/x1?size=5" followed by any credentials.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        String appId = Engine.getInstance().getAppId();
        String appCode = Engine.getInstance().getAppCode();
        // Each credential is added only when it is non-null and non-empty, so a missing one is
        // left out rather than sent blank.
        if (!TextUtils.isEmpty(appId)) {
            builder.appendQueryParameter("app_id", appId);
        }
        if (!TextUtils.isEmpty(appCode)) {
            builder.appendQueryParameter("app_code", appCode);
        }

        return builder.build().toString();
    }
}
