/*
 * Stand-in for the maker's tracker (analytics) server, on the local server: keeps each event batch that
 * arrives with the query parameters it came with (the SDK's common params), answers the element config
 * it holds for a project scheme, and keeps the device registrations for visual-tracking reports.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackerEndpoints {

    /** One batch as received: its events and the query parameters of its request. */
    public static final class Batch {
        public final JSONArray events;
        public final Map<String, String> query;

        Batch(JSONArray events, Map<String, String> query) {
            this.events = events;
            this.query = query;
        }
    }

    private static final List<Batch> BATCHES = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> ELEMENTS = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> REGISTRATIONS = new CopyOnWriteArrayList<>();

    public static List<Batch> batches() {
        return BATCHES;
    }

    public static List<Map<String, String>> registrations() {
        return REGISTRATIONS;
    }

    /** What the tracker console holds: elementId (a page or a view) reports under eventName. */
    public static void putElement(String projectScheme, int eventType, String elementId, String eventName) {
        ELEMENTS.add(new JSONObject(Map.of("projectScheme", projectScheme, "eventType", eventType,
                "elementId", elementId, "eventName", eventName)));
    }

    /** The config rows of one project scheme, as the SDK reads them: eventType, elementId, eventName. */
    private static String elements(String scheme) {
        JSONArray rows = new JSONArray();
        for (JSONObject element : ELEMENTS) {
            if (element.optString("projectScheme").equals(scheme)) {
                Map<String, Object> row = new HashMap<>();
                row.put("eventType", element.optInt("eventType"));
                row.put("elementId", element.optString("elementId"));
                row.put("eventName", element.optString("eventName"));
                rows.put(new JSONObject(row));
            }
        }
        return "{\"ec\":0,\"data\":" + rows + "}";
    }

    public static void register(LocalServer server) {
        server.route("/point/report/saveSchemaBatch/noencrypt/", (exchange, body) -> {
            String events = LocalServer.form(new String(body, StandardCharsets.UTF_8)).get("events");
            JSONArray array;
            try {
                array = new JSONArray(events);
            } catch (Exception e) {
                LocalServer.reply(exchange, 400, "{\"ec\":400,\"data\":false,\"msg\":\"events must be a JSON array\"}");
                return;
            }
            BATCHES.add(new Batch(array, LocalServer.form(exchange.getRequestURI().getRawQuery())));
            LocalServer.reply(exchange, 200, "{\"ec\":0,\"data\":true,\"count\":" + array.length() + "}");
        });
        server.route("/point/report/noencrypt/getElements", (exchange, body) -> {
            String scheme = LocalServer.form(new String(body, StandardCharsets.UTF_8)).get("projectScheme");
            LocalServer.reply(exchange, 200, elements(scheme));
        });
        server.route("/points/validation/register/noencrypt/registerDeviceId", (exchange, body) -> {
            Map<String, String> form = LocalServer.form(new String(body, StandardCharsets.UTF_8));
            if (isEmpty(form.get("reportId")) || isEmpty(form.get("deviceId"))) {
                LocalServer.reply(exchange, 400, "{\"ec\":400,\"data\":false,\"msg\":\"reportId and deviceId are required\"}");
                return;
            }
            REGISTRATIONS.add(form);
            LocalServer.reply(exchange, 200, "{\"ec\":0,\"data\":true}");
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
