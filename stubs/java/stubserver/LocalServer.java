/*
 * Stand-in for the maker's servers (API, tracker, push, DNS, metrics, APM and crash upload, key exchange,
 * device report), which cannot be had here: one small HTTP server in this process on 127.0.0.1. Each area
 * adds its endpoints in its own class beside this one (register(LocalServer)), and each endpoint does the
 * real work from its callers' side: it stores what arrives and answers from what it holds.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class LocalServer {

    /**
     * One endpoint: answers a request with the status code set on the exchange by {@link #reply}. Whatever
     * it throws is answered 500 by {@link #route}.
     */
    public interface Endpoint {
        void handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private static LocalServer sInstance;

    private final HttpServer server;

    private LocalServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server once, on a free port of 127.0.0.1, with every area's endpoints. */
    public static synchronized LocalServer start() {
        if (sInstance != null) return sInstance;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(Executors.newCachedThreadPool());
            sInstance = new LocalServer(http);
            // each area registers its endpoints here
            TrackerEndpoints.register(sInstance);
            PushEndpoints.register(sInstance);
            CrashEndpoints.register(sInstance);
            KeyExchangeEndpoints.register(sInstance);
            RadarEndpoints.register(sInstance);
            ApiEndpoints.register(sInstance);
            DeviceEndpoints.register(sInstance);
            http.start();
            return sInstance;
        } catch (IOException e) {
            throw new IllegalStateException("local server", e);
        }
    }

    /** Points every host setting of the SDK at this server (the example and end-to-end tests call it). */
    public LocalServer pointSdkHere() {
        String url = baseUrl();
        System.setProperty(com.galravan.photon.push.PhotonPushManager.SERVER_PROPERTY, url);
        System.setProperty(com.talvetra.android.network.metrics.Strategy.DOMAINS_PROPERTY, url);
        System.setProperty(com.talvetra.welrenix.DNSManager.SERVER_PROPERTY, url);
        System.setProperty(com.mm.rifle.RifleApi.HOST_PROPERTY, url);
        System.setProperty("tracker.host", url);
        com.mm.radar.api.RadarAPI.GET_CONFIG_URL = url + RadarEndpoints.CONFIG_PATH;
        com.mm.radar.api.RadarAPI.UPLOAD_FILE_URL = url + RadarEndpoints.UPLOAD_PATH;
        com.mm.radar.api.RadarAPI.REPORT_PAGES_URL = url + RadarEndpoints.PAGES_PATH;
        return this;
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            try {
                endpoint.handle(exchange, readAll(exchange.getRequestBody()));
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * The fields of a form body or query string ({@code a=1&b=2}), URL-decoded, in order; a field without "=" has
     * the value "". Empty for null or "". The map is the caller's to change.
     */
    public static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
