/*
 * Stand-in for the maker's push server, on the local server: keeps one registration per client token (the
 * app, its FCM token, package and user alias), answers each registration with the client token it issued,
 * forgets a registration on unregister, and keeps the message show/click reports that arrive.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushEndpoints {

    /** One install registered for push. */
    public static final class Registration {
        public volatile String appId;
        public volatile String thirdToken;
        public volatile String pkg;
        public volatile String alias;
    }

    private static final Map<String, Registration> REGISTRATIONS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    /** The registrations held, by client token. */
    public static Map<String, Registration> registrations() {
        return REGISTRATIONS;
    }

    /** The message reports received, each as its form fields. */
    public static List<Map<String, String>> reports() {
        return REPORTS;
    }

    public static void register(LocalServer server) {
        server.route("/push/register", (exchange, body) -> {
            Map<String, String> form = LocalServer.form(new String(body, StandardCharsets.UTF_8));
            String appId = form.get("appId");
            String thirdToken = form.get("thirdToken");
            if (isEmpty(appId) || isEmpty(thirdToken)) {
                LocalServer.reply(exchange, 400, "{\"ec\":400,\"em\":\"appId and thirdToken are required\"}");
                return;
            }
            String clientToken = form.get("clientToken");
            if (clientToken == null || !REGISTRATIONS.containsKey(clientToken)) {
                clientToken = null;
                for (Map.Entry<String, Registration> entry : REGISTRATIONS.entrySet()) {
                    if (appId.equals(entry.getValue().appId) && thirdToken.equals(entry.getValue().thirdToken)) {
                        clientToken = entry.getKey();
                    }
                }
            }
            if (clientToken == null) clientToken = UUID.randomUUID().toString().replace("-", "");
            Registration registration = REGISTRATIONS.computeIfAbsent(clientToken, k -> new Registration());
            registration.appId = appId;
            registration.thirdToken = thirdToken;
            registration.pkg = form.get("pkg");
            registration.alias = form.get("alias");
            LocalServer.reply(exchange, 200, "{\"ec\":0,\"em\":\"ok\",\"data\":{\"clientToken\":\"" + clientToken + "\"}}");
        });
        server.route("/push/unregister", (exchange, body) -> {
            String clientToken = LocalServer.form(new String(body, StandardCharsets.UTF_8)).get("clientToken");
            if (clientToken == null || REGISTRATIONS.remove(clientToken) == null) {
                LocalServer.reply(exchange, 404, "{\"ec\":404,\"em\":\"unknown clientToken\"}");
                return;
            }
            LocalServer.reply(exchange, 200, "{\"ec\":0,\"em\":\"ok\"}");
        });
        server.route("/push/report", (exchange, body) -> {
            Map<String, String> form = LocalServer.form(new String(body, StandardCharsets.UTF_8));
            if (isEmpty(form.get("msgId")) || isEmpty(form.get("event"))) {
                LocalServer.reply(exchange, 400, "{\"ec\":400,\"em\":\"msgId and event are required\"}");
                return;
            }
            REPORTS.add(form);
            LocalServer.reply(exchange, 200, "{\"ec\":0,\"em\":\"ok\"}");
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
