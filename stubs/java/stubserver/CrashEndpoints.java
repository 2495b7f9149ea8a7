/*
 * Stand-in for the maker's crash server, which Rifle's RifleApi talks to: it stores the crash reports
 * and system-library symbols uploaded to it and answers the client's checks from what it holds. Rifle
 * is pointed here by the system property rifle.api.host = LocalServer.baseUrl().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CrashEndpoints {

    /** Uploaded crash reports, in arrival order. */
    private static final List<JSONObject> REPORTS = new CopyOnWriteArrayList<>();
    /** Uploaded library files by uuid. */
    private static final Map<String, byte[]> SYMBOLS = new ConcurrentHashMap<>();
    /** Region of each app known to the server (appId to oversea). */
    private static final Map<String, Boolean> APP_REGIONS = new ConcurrentHashMap<>();

    private CrashEndpoints() {}

    public static void register(LocalServer server) {
        route(server, "/rifle/crash/upload", CrashEndpoints::upload);
        route(server, "/rifle/app/check", CrashEndpoints::checkApp);
        route(server, "/rifle/symbols/check", CrashEndpoints::checkSymbols);
        route(server, "/rifle/symbols/upload", CrashEndpoints::uploadSymbols);
    }

    /** A body that is not the JSON expected is answered 400. */
    private static void route(LocalServer server, String path, LocalServer.Endpoint endpoint) {
        server.route(path, (exchange, body) -> {
            try {
                endpoint.handle(exchange, body);
            } catch (org.json.JSONException e) {
                LocalServer.reply(exchange, 400, String.valueOf(e));
            }
        });
    }

    /** The crash reports uploaded so far. */
    public static List<JSONObject> reports() {
        return new ArrayList<>(REPORTS);
    }

    /** Registers an app's region, as the server's console would. */
    public static void setAppRegion(String appId, boolean oversea) {
        APP_REGIONS.put(appId, oversea);
    }

    private static void upload(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
        report.put("receivedAppId", LocalServer.form(exchange.getRequestURI().getRawQuery()).get("appId"));
        REPORTS.add(report);
        ok(exchange, REPORTS.size());
    }

    private static void checkApp(HttpExchange exchange, byte[] body) throws Exception {
        Boolean oversea = APP_REGIONS.get(String.valueOf(LocalServer.form(exchange.getRequestURI().getRawQuery()).get("appId")));
        if (oversea == null) {
            LocalServer.reply(exchange, 200, new JSONObject().put("ec", 404).put("em", "unknown app").toString());
        } else {
            ok(exchange, new JSONObject().put("oversea", oversea));
        }
    }

    private static void checkSymbols(HttpExchange exchange, byte[] body) throws Exception {
        JSONArray asked = new JSONArray(new String(body, StandardCharsets.UTF_8));
        JSONArray missing = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String uuid = asked.getJSONObject(i).getString("uuid");
            if (!SYMBOLS.containsKey(uuid)) missing.put(uuid);
        }
        ok(exchange, missing);
    }

    private static void uploadSymbols(HttpExchange exchange, byte[] body) throws Exception {
        String uuid = LocalServer.form(exchange.getRequestURI().getRawQuery()).get("uuid");
        if (uuid == null || uuid.isEmpty() || body.length == 0) {
            LocalServer.reply(exchange, 400, "uuid and library required");
            return;
        }
        SYMBOLS.put(uuid, body);
        ok(exchange, SYMBOLS.size());
    }

    private static void ok(HttpExchange exchange, Object data) throws Exception {
        LocalServer.reply(exchange, 200, new JSONObject().put("ec", 0).put("data", data).toString());
    }
}
