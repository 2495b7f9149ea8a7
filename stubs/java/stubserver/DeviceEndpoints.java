/*
 * Stand-in for the maker's device-data, HTTP-DNS and network-metrics servers, on the local server:
 * - /dns/records (POST {"host": ["ip", ...]}) keeps DNS records; /dns/resolve?host= answers a host's
 *   addresses from them, else from this machine's own resolver, and keeps each query;
 * - /metrics/strategy: POST keeps the strategy the run gives; GET answers it, with this server as its
 *   domain unless the strategy names domains, and keeps each fetch's parameters;
 * - /metrics/upload keeps each uploaded report's parameters;
 * - /device/report keeps each posted device report (form fields);
 * - /device/mmuid keeps each posted fingerprint and answers the device id it issued for it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceEndpoints {

    private static final Map<String, JSONArray> DNS_RECORDS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> DNS_QUERIES = new CopyOnWriteArrayList<>();
    private static volatile String sStrategy;
    private static final List<Map<String, String>> STRATEGY_FETCHES = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> UPLOADS = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> DEVICE_IDS = new ConcurrentHashMap<>();

    public static List<Map<String, String>> dnsQueries() {
        return DNS_QUERIES;
    }

    public static List<Map<String, String>> strategyFetches() {
        return STRATEGY_FETCHES;
    }

    public static List<Map<String, String>> uploads() {
        return UPLOADS;
    }

    public static List<Map<String, String>> reports() {
        return REPORTS;
    }

    public static void register(LocalServer server) {
        server.route("/dns/records", (exchange, body) -> {
            JSONObject records = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String host : records.keySet()) {
                DNS_RECORDS.put(host.toLowerCase(), records.getJSONArray(host));
            }
            LocalServer.reply(exchange, 200, "{\"ec\":0}");
        });
        server.route("/dns/resolve", (exchange, body) -> {
            Map<String, String> query = LocalServer.form(exchange.getRequestURI().getRawQuery());
            String host = query.get("host");
            if (host == null || host.isEmpty()) {
                LocalServer.reply(exchange, 400, "{\"ec\":400,\"em\":\"host is required\"}");
                return;
            }
            DNS_QUERIES.add(query);
            JSONArray ips = DNS_RECORDS.get(host.toLowerCase());
            if (ips == null) {
                ips = new JSONArray();
                try {
                    for (InetAddress address : InetAddress.getAllByName(host)) ips.put(address.getHostAddress());
                } catch (Exception ignored) {
                }
            }
            JSONObject answer = new JSONObject().put("host", host).put("ips", ips).put("ttl", ips.length() == 0 ? 0 : 60);
            LocalServer.reply(exchange, 200, answer.toString());
        });
        server.route("/metrics/strategy", (exchange, body) -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                sStrategy = new JSONObject(new String(body, StandardCharsets.UTF_8)).toString();
                LocalServer.reply(exchange, 200, "{\"ec\":0}");
                return;
            }
            STRATEGY_FETCHES.add(LocalServer.form(exchange.getRequestURI().getRawQuery()));
            if (sStrategy == null) {
                LocalServer.reply(exchange, 404, "{\"ec\":404,\"em\":\"no strategy\"}");
                return;
            }
            JSONObject strategy = new JSONObject(sStrategy);
            if (!strategy.has("domains")) strategy.put("domains", new JSONArray().put(server.baseUrl()));
            LocalServer.reply(exchange, 200, strategy.toString());
        });
        server.route("/metrics/upload", (exchange, body) -> {
            UPLOADS.add(LocalServer.form(exchange.getRequestURI().getRawQuery()));
            LocalServer.reply(exchange, 200, "{\"ec\":0}");
        });
        server.route("/device/report", (exchange, body) -> {
            REPORTS.add(LocalServer.form(new String(body, StandardCharsets.UTF_8)));
            LocalServer.reply(exchange, 200, "{\"ec\":0}");
        });
        server.route("/device/mmuid", (exchange, body) -> {
            String fingerprint = new String(body, StandardCharsets.UTF_8);
            String id = DEVICE_IDS.computeIfAbsent(fingerprint, k -> UUID.randomUUID().toString().replace("-", ""));
            LocalServer.reply(exchange, 200, new JSONObject().put("ec", 0).put("data", id).toString());
        });
    }
}
