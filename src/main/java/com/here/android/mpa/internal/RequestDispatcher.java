/*
 * Runs network requests on two fixed pools: five threads open HTTP connections with retries, and
 * two threads pass a buffered 200 response to the request's handleStream. A RequestTask waits for
 * connectivity, connects (POST when a body is present), reads the whole 200 body into memory and
 * queues a ParseTask, which calls the listener after parsing. Any other final outcome is reported
 * to the listener directly from the retry loop. The dispatcher is a singleton, and it keeps the
 * Context from the first getInstance call.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @hide
 *
 */
public class RequestDispatcher
        extends BaseCache
        implements RequestExecutor {

    /**
     * May be null, in which case isNetworkAvailable reports a network as present.
     */
    private Context context;

    /**
     * Singleton RequestDispacther object
     */
    private static volatile RequestDispatcher instance = null;

    /**
     * Separate from parsingPool, so slow parsing never occupies a thread that could be
     * downloading.
     */
    private ThreadPoolExecutor networkPool;

    private ThreadPoolExecutor parsingPool;

    /**
     * Constructor, all pools are initilized here
     *
     * @param context
     */
    private RequestDispatcher(Context context) {
        this.context = context;
        // Core and maximum sizes are equal and the queue is unbounded, so at most five downloads
        // run and the rest wait in line; the keep-alive applies only to threads above the core
        // size, and there are none here.
        this.networkPool = new ThreadPoolExecutor(5,
                5,
                5000L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {

                    // Each pool keeps its own counter, so threads are named network-pool-1 through
                    // network-pool-5.
                    private final AtomicInteger threadNumber = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r,
                                "network-pool-" + threadNumber.getAndIncrement());
                    }

                });
        this.parsingPool = new ThreadPoolExecutor(2,
                2,
                5000L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {

                    private final AtomicInteger threadNumber = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r,
                                "parsing-pool-" + threadNumber.getAndIncrement());
                    }

                });
    }

    /**
     * Double-checked locking; the volatile field makes other threads see a fully built instance,
     * and a Context passed after the first call is ignored.
     */
    public static RequestDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (RequestDispatcher.class) {
                if (instance == null) {
                    instance = new RequestDispatcher(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void execute(NetworkRequest request) throws RequestException {
        // Returns at once; the unbounded queue lets the task wait while all five threads are busy.
        networkPool.execute(new RequestTask(request));
    }

    /**
     * The stream must be readable after the connection closes, so readResponse passes an in-memory
     * copy.
     */
    public void enqueueParse(NetworkRequest request, InputStream stream) throws RequestException {
        parsingPool.execute(new ParseTask(request, stream));
    }

    private boolean isNetworkAvailable() {
        if (context == null) {
            // without a context the network is assumed to be available
            return true;
        }

        ConnectivityManager conMger = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info means the device has no connection at the moment.
        return conMger.getActiveNetworkInfo() != null;
    }

    private class RequestTask implements Runnable {

        private NetworkRequest request;

        public RequestTask(NetworkRequest req) {
            request = req;

            // Only the query string is logged, and getQuery returns null for a URL without one.
            if (AsyncTask2.isLoggingEnabled()) {
                AsyncTask2.log("REQUEST", req.getUrl().getQuery());
            }
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;

            // A request cancelled before its turn is dropped without any listener callback.
            if (request.isCancelled()) {
                request = null;
                return;
            }

            // -1 means no HTTP answer yet, and the loop keeps trying while it stays -1.
            int responseCode = -1;
            int retryCount = 0;

            //record the current time stamp
            request.setRequestTime(System.currentTimeMillis());

            // retry while no response code was received, at most 20 attempts
            while ((responseCode == -1)
                    && (retryCount < 20)
                    && !request.isCancelled()
                    ) {
                try {
                    synchronized (this) {
                        // Each 4-second offline check uses the same budget of 20 as the connection
                        // attempts: after 20 checks (about 80 s) retryCount becomes 21 and one
                        // last connection is tried. Nothing in this class calls notify on the
                        // task, so each wait runs its full time unless the thread is interrupted.
                        while (!isNetworkAvailable() && (retryCount < 20)) {
                            retryCount++;
                            this.wait(4000L);
                        }
                    }

                    retryCount++;
                    request.setRetryCount(retryCount);

                    // A fresh connection is opened for each attempt and closed in the finally
                    // block.
                    connection = (HttpURLConnection) request.getUrl().openConnection();
                    // Only the connect timeout is set, so reading the response is bounded only by
                    // the platform's own read timeout.
                    connection.setConnectTimeout(5000);
                    connection.setDoInput(true);

                    if (request.getBody() != null) {
                        connection.setRequestMethod("POST");
                        if (request.hasNoContentType()) {
                            connection.setRequestProperty("Content-type", "");
                        } else {
                            connection.setRequestProperty("Content-type", request.getContentType());
                        }
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(request.getBody());
                    }

                    /*
                        The problem is that in order to get the response code, response body or
                        response headers, you need to know both the request and response. That is,
                        the only way to force an HTTP request is to do one of the following:
                            con.getInputStream();
                            con.getResponseCode();
                            con.getHeaderField(index);
                            ...

                        Any of the above methods will cause the request body to be sent out.
                     */
                    connection.connect();

                    // getResponseCode returns -1 when the reply is not valid HTTP, which keeps the
                    // loop retrying.
                    responseCode = connection.getResponseCode();
                    request.setResponseCode(responseCode);
                    if (responseCode > 0) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                // Either queues a ParseTask or, if the request was cancelled
                                // during the read, notifies the listener itself.
                                request = readResponse(connection, request);
                                // A body that could not be read leaves its error code here.
                                responseCode = request.getResponseCode();
                                //no need to notify the listener, here. The job will be picked
                                //from read stream in case of successful request
                                break;

                            case HttpURLConnection.HTTP_FORBIDDEN:
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                // The 401 or 403 body is logged, and the finally block then
                                // reports the code, ending the loop.
                                Log.e("HERE", readErrorStream(connection));
                                break;

                            // Any other status, such as 404 or 500, also ends the loop and is
                            // reported; only a missing status is retried.
                            default:
                                break;
                        }
                    }

                } catch (UnknownHostException e) {
                    // The local responseCode stays -1, so the loop tries again until the budget is
                    // used up; the 404 stored on the request is what the listener finally sees.
                    request.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
                    Log.e(getClass().getName(), "UnknownHostException : while creating server connection. | " + e
                            .getMessage() + " for URL: " + maskCredentials(request.getUrl().toString()));

                } catch (MalformedURLException e) {
                    request.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
                    Log.e(getClass().getName(), "MalformedURLException : while creating server connection. | " + e
                            .getMessage() + " for URL: " + maskCredentials(request.getUrl().toString()));

                } catch (IOException e) {
                    request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                    Log.e(getClass().getName(), "IOException : while creating server connection. | " + e
                            .getMessage() + " for URL: " + maskCredentials(request.getUrl().toString()));
                    // With attempts left the loop runs again; once retryCount reaches 20 the loop
                    // stops and the finally block reports the stored 500.
                    if (retryCount < 20) {
                        responseCode = -1;
                    }

                } catch (InterruptedException e) {
                    request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                    Log.e(getClass().getName(), "Interrupted Exception: while creating server connection. | " + e
                            .getMessage() + " for URL: " + maskCredentials(request.getUrl().toString()));

                } finally {
                    // A failure is reported once, after the last attempt: an answer other than 200,
                    // or no answer when the budget is used up. A 200 is reported by ParseTask, or
                    // by readResponse if the request was cancelled.
                    if (responseCode != HttpURLConnection.HTTP_OK && (responseCode != -1 || retryCount >= 20)) {
                        // A cancelled request gets no failure callback.
                        if (request.getListener() != null && !request.isCancelled()) {
                            request.getListener().onRequestFinished(request);
                        }
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            request = null;
        }

        /**
         * Hides the app_id and app_code values in log output, e.g. "?app_id=abc&x=1" becomes
         * "?app_id={APP_ID}&x=1".
         */
        private String maskCredentials(String url) {
            return url.replaceAll("app_id=[^&]*", "app_id={APP_ID}").
                    replaceAll("app_code=[^&]*", "app_code={APP_CODE}");
        }

        /**
         * Returns the error body decoded as UTF-8, or a fixed message on failure; getErrorStream
         * returns null when the server sent no body, and the resulting NullPointerException falls
         * into the RuntimeException branch.
         */
        private String readErrorStream(final HttpURLConnection connection) {
            String stringError = "";
            InputStream errorStream = null;
            try {

                errorStream = connection.getErrorStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int count = 0;
                while ((count = errorStream.read(buf, 0, buf.length)) != -1) {
                    baos.write(buf, 0, count);
                }
                baos.flush();
                stringError = baos.toString(Charset.forName("UTF-8").toString());

            } catch (RuntimeException e) {
                stringError = "RuntimeException : while opening error stream";

            } catch (Exception e) {
                stringError = "Exception : while opening error stream";

            } finally {
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (Exception e) {
                        // A failure while closing replaces any text that was already read.
                        stringError = "Exception : while closing error stream";
                    }
                }
            }

            return stringError;
        }

        /**
         * Reads the entire body into memory in 16 KiB chunks and returns the same request object.
         */
        private NetworkRequest readResponse(final HttpURLConnection connection,
                                     final NetworkRequest request) {
            InputStream input = null;

            try {
                input = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int count = 0;
                // Cancellation is checked between chunks, so it takes effect at most one read
                // later.
                while (!request.isCancelled()
                        && (count = input.read(buf, 0, buf.length)) != -1) {
                    baos.write(buf, 0, count);
                }

                //record the response time
                request.setResponseTime(System.currentTimeMillis());

                // On cancel the partial data is discarded and the listener is notified here with
                // code 200; no ParseTask is queued.
                if (request.isCancelled()) {
                    baos.close();
                    if (request.getListener() != null) {
                        request.getListener().onRequestFinished(request);
                    }
                } else {
                    baos.flush();

                    // The bytes are copied into memory so parsing can run after run() disconnects
                    // the connection.
                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    enqueueParse(request, bais);
                }

            } catch (IOException e) {
                Log.e(getClass().getName(), "IOException : while parseing the response from server. | " + e
                        .getMessage());
                // run() copies this 500 into its local responseCode, so the finally block reports
                // it and the loop ends.
                request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);

            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(getClass().getName(), "IOException : while closing input stream. | " + e
                                .getMessage());
                        // run() reads this 500 back after readResponse returns and reports it as a
                        // failure.
                        request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                }
            }

            return request;
        }
    }

    /**
     * Static, so a queued parse holds no reference to the dispatcher.
     */
    private static class ParseTask implements Runnable {

        private InputStream stream;

        private NetworkRequest request;

        public ParseTask(NetworkRequest request, InputStream stream) {
            this.stream = stream;
            this.request = request;
        }

        @Override
        public void run() {
            // Without a listener the buffered body is never parsed.
            if (request.getListener() != null) {
                // A request cancelled while waiting in the parse queue skips parsing; only a
                // CancellableRequest is told, through onCancelled.
                if (!request.isCancelled()) {
                    request.handleStream(stream);

                    // The listener is fetched again after parsing, so one cleared during
                    // handleStream is not called.
                    ResponseListener respLstnr = request.getListener();
                    if (respLstnr != null) {
                        respLstnr.onRequestFinished(request);
                    }
                } else if (request instanceof CancellableRequest) {
                    ((CancellableRequest) request).onCancelled();
                }
            }
        }
    }
}
