/*
 * Stand-in for the vendor's map tile, places and routing web services, which cannot be had here.
 * One HTTPS server on 127.0.0.1:443 answers all three; a hosts file points the vendor's host
 * names at it.
 */
package com.here.android.mpa.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request is logged, routed by path to the tile, place or route service, checked for app_id
 * and app_code, and answered with that service's reply. An unknown path gets a 404 even without
 * those keys, and a RuntimeException from a service becomes a 500 JSON error.
 */
public final class ServiceStandIn {
    private static ServiceStandIn running;

    private final List<String> log = new CopyOnWriteArrayList<>();
    private final TileService tiles = new TileService();
    private final PlaceService places = new PlaceService(load("/places.json"));
    private final RouteService routes = new RouteService(load("/roads.json"));

    private ServiceStandIn() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "service-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        // Started from a daemon thread, so the server's own dispatcher thread is a daemon too.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public static synchronized ServiceStandIn start() {
        if (running == null) {
            try {
                running = new ServiceStandIn();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the service stand-in", e);
            }
        }
        return running;
    }

    /** Requests answered so far, as path or path?query (decoded), in arrival order. */
    public List<String> requests() {
        return new ArrayList<>(log);
    }

    public void clearRequests() {
        log.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getQuery();
        log.add(query == null || query.isEmpty() ? path : path + "?" + query);
        Reply reply;
        try {
            reply = dispatch(path, params(uri.getRawQuery()));
        } catch (RuntimeException e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply dispatch(String path, Map<String, String> query) {
        Function<Map<String, String>, Reply> service =
                path.startsWith(TileService.PREFIX) ? q -> tiles.answer(path)
                : path.equals("/places/v1/places/lookup") ? places::lookup
                : path.startsWith("/places/v1/places/") ? q -> places.byId(path)
                : path.equals("/routing/7.2/calculateroute.json") ? routes::answer
                : null;
        if (service == null)
            return Reply.error(404, "No service at " + path);
        // Only presence is checked, so any non-blank app_id and app_code pass.
        if (blank(query.get("app_id")) || blank(query.get("app_code")))
            return Reply.error(401, "Missing app_id or app_code");
        return service.apply(query);
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // Of repeated keys the first value wins, so a=1&a=2 gives a=1.
                result.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static JsonArray load(String resource) {
        InputStream in = ServiceStandIn.class.getResourceAsStream(resource);
        if (in == null)
            throw new IllegalStateException(resource + " is not on the class path");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null)
            throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        // The server's own certificate and key come from the PKCS12 file named by the trust store
        // property.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    record Reply(int status, String type, byte[] body) {
        private static final Gson GSON = new Gson();

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            return json(status, new ErrorBody(status, message));
        }
    }

    private record ErrorBody(int status, String message) {
    }
}
