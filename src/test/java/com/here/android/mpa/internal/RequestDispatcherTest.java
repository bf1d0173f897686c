/*
 * Drives the RequestDispatcher singleton against a local HttpServer started on a free port before
 * each test. Recorder is a NetworkRequest that is its own listener. It keeps the parsed body, the
 * thread that parsed it and every response code it is told of. The server's contexts do four
 * things: one echoes the method, Content-type and body; one answers 403; one drops a chunked body
 * midway; one holds until the gate latch opens. Tests wait with TestSupport.until, which also runs
 * the paused main looper so that anything posted there is delivered.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {
    private HttpServer server;
    private final CountDownLatch gate = new CountDownLatch(1);
    private final AtomicInteger blockedArrivals = new AtomicInteger();
    private RequestDispatcher dispatcher;

    /** A request that records what the dispatcher hands it; a body makes it a POST. */
    static class Recorder extends NetworkRequest implements ResponseListener {
        /**
         * There is one entry per onRequestFinished call, so a test can prove a request was
         * reported exactly once.
         */
        final List<Integer> finished = new CopyOnWriteArrayList<Integer>();
        final byte[] body;
        final String contentType;
        /**
         * parsed and parseThread stay null unless handleStream runs, which is how tests show a
         * response was never parsed.
         */
        volatile String parsed;
        volatile String parseThread;

        Recorder(URL url, String body, String contentType) {
            super(url, "test");
            this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            this.contentType = contentType;
            setListener(this);
        }

        @Override
        public byte[] getBody() {
            return body;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public boolean hasNoContentType() {
            // This tells the dispatcher there is no type to send. The echo test shows such a POST
            // still arrives with an empty Content-type header.
            return contentType == null;
        }

        @Override
        public void handleStream(InputStream inputStream) {
            try {
                parsed = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // The thread name is taken after reading, so a test can check that the body was parsed
            // on a parsing-pool thread.
            parseThread = Thread.currentThread().getName();
        }

        @Override
        public void onRequestFinished(NetworkRequest request) {
            finished.add(request.getResponseCode());
        }
    }

    @Before
    public void setUp() throws IOException {
        dispatcher = RequestDispatcher.getInstance(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool lets all five /blocked handlers wait at once without holding up the other
        // contexts.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            // The echo is the method, the first Content-type header (null when absent) and the
            // body. For example, a bodiless GET gives "GET [null] ".
            String seen = exchange.getRequestMethod() + " [" + exchange.getRequestHeaders().getFirst("Content-type") + "] "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 200, seen);
        });
        server.createContext("/forbidden", exchange -> answer(exchange, 403, "{\"message\":\"no\"}"));
        server.createContext("/cut", exchange -> {
            // A chunked body whose connection drops after its first chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            // Throwing ends the exchange after 10 bytes of a body with no declared length.
            throw new IOException("dropped");
        });
        server.createContext("/blocked", exchange -> {
            // Counting arrivals lets a test tell when all five dispatcher threads are stuck here.
            blockedArrivals.incrementAndGet();
            try {
                // The wait is capped at 20 seconds, so a handler still finishes if the gate is
                // never opened.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, 200, "late");
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opening the gate before stopping lets handlers still waiting on /blocked answer instead
        // of waiting out their 20 seconds.
        gate.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private URL url(String path) throws IOException {
        return new URL("http://localhost:" + server.getAddress().getPort() + path);
    }

    @Test
    public void getIsParsedOnTheParsePoolThenReported() throws Exception {
        final Recorder request = new Recorder(url("/echo"), null, null);
        dispatcher.execute(request);
        TestSupport.until("response", () -> !request.finished.isEmpty());

        assertEquals("GET [null] ", request.parsed);
        assertTrue(request.parseThread.startsWith("parsing-pool-"));
        assertEquals(List.of(200), request.finished);
    }

    @Test
    public void postSendsBodyWithContentTypeOrAnEmptyOne() throws Exception {
        final Recorder typed = new Recorder(url("/echo"), "{\"a\":1}", "application/json");
        final Recorder untyped = new Recorder(url("/echo"), "x=1", null);
        dispatcher.execute(typed);
        dispatcher.execute(untyped);
        TestSupport.until("responses", () -> typed.parsed != null && untyped.parsed != null);

        assertEquals("POST [application/json] {\"a\":1}", typed.parsed);
        // A null content type still sends the header, but empty, so the echo shows [] between the
        // method and the body.
        assertEquals("POST [] x=1", untyped.parsed);
    }

    @Test
    public void forbiddenAndACutBodyAreReportedOnceWithoutParsing() throws Exception {
        final Recorder request = new Recorder(url("/forbidden"), null, null);
        final Recorder cut = new Recorder(url("/cut"), null, null);
        dispatcher.execute(request);
        TestSupport.until("response", () -> !request.finished.isEmpty());
        dispatcher.execute(cut);
        TestSupport.until("cut response", () -> !cut.finished.isEmpty());
        // The pause gives a second report or a late parse time to appear before the one-entry and
        // null checks below.
        Thread.sleep(100);

        assertEquals(List.of(403), request.finished);
        assertNull(request.parsed);
        // The dropped body is reported as 500, not the 200 the server sent, and handleStream is
        // never reached.
        assertEquals(List.of(500), cut.finished);
        assertNull(cut.parsed);
    }

    @Test
    public void unansweredHostIsRetriedTwentyTimesAndReportedOnce() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that most likely has no
        // listener, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final Recorder request = new Recorder(new URL("http://localhost:" + closedPort + "/"), null, null);
        dispatcher.execute(request);
        // The test waits for both the twentieth retry and the report, then pauses so that an extra
        // attempt or a second report would show.
        TestSupport.until("twenty attempts", () -> request.getRetryCount() == 20 && !request.finished.isEmpty());
        Thread.sleep(100);

        assertEquals(List.of(500), request.finished);
        assertEquals(20, request.getRetryCount());
    }

    @Test
    public void requestCancelledWhileQueuedIsDropped() throws Exception {
        // The network pool has five threads; five blocked requests fill it.
        for (int i = 0; i < 5; i++) {
            dispatcher.execute(new Recorder(url("/blocked"), null, null));
        }
        // Once all five handlers hold a dispatcher thread, the next request can only queue.
        TestSupport.until("pool filled", () -> blockedArrivals.get() == 5);
        Recorder queued = new Recorder(url("/echo"), null, null);
        dispatcher.execute(queued);
        // The cancel happens while the request is queued and before the gate frees a thread. The
        // 300 ms pause then gives the dispatcher time to reach it, and it must neither parse nor
        // report it.
        queued.setCancelled(true);
        gate.countDown();
        Thread.sleep(300);

        assertTrue(queued.finished.isEmpty());
        assertNull(queued.parsed);
    }
}
