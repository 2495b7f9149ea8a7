/*
 * Stand-in for the maker's APM server, which radar's RadarAPI talks to: it answers each app's client
 * config (sampling ratios and thresholds, as set for the app on the server), stores the uploaded log
 * archives (gzip of a zip) and the reported page names. Radar is pointed here through the public
 * fields RadarAPI.GET_CONFIG_URL, UPLOAD_FILE_URL and REPORT_PAGES_URL = LocalServer.baseUrl() + the
 * paths below (LocalServer.pointSdkHere() sets them).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RadarEndpoints {

    public static final String CONFIG_PATH = "/performance/getClientConfig";
    public static final String UPLOAD_PATH = "/uploadPerformance";
    public static final String PAGES_PATH = "/performance/performanceEnterBusinessNotice";

    private static final int SUCCESS = 10000;

    /** One uploaded archive: its form fields and the files in it by name. */
    public static final class Upload {
        public final Map<String, String> fields;
        public final Map<String, String> files;

        Upload(Map<String, String> fields, Map<String, String> files) {
            this.fields = fields;
            this.files = files;
        }
    }

    private static final Map<String, JSONObject> CONFIGS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> CONFIG_REQUESTS = new CopyOnWriteArrayList<>();
    private static final List<Upload> UPLOADS = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> PAGE_REPORTS = new CopyOnWriteArrayList<>();

    private RadarEndpoints() {}

    public static void register(LocalServer server) {
        server.route(CONFIG_PATH, RadarEndpoints::clientConfig);
        server.route(UPLOAD_PATH, RadarEndpoints::upload);
        server.route(PAGES_PATH, RadarEndpoints::pages);
    }

    /** Sets an app's client config, as the server's console would. */
    public static void setClientConfig(String appId, JSONObject config) {
        CONFIGS.put(appId, config);
    }

    /** The form fields of each config request received. */
    public static List<Map<String, String>> configRequests() {
        return new ArrayList<>(CONFIG_REQUESTS);
    }

    public static List<Upload> uploads() {
        return new ArrayList<>(UPLOADS);
    }

    /** The reported page records (the JSON in requestDataSecret). */
    public static List<JSONObject> pageReports() {
        return new ArrayList<>(PAGE_REPORTS);
    }

    private static void clientConfig(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, byte[]> form = multipart(exchange, body);
        Map<String, String> fields = text(form);
        CONFIG_REQUESTS.add(fields);
        JSONObject config = CONFIGS.get(String.valueOf(fields.get("appId")));
        if (config == null) {
            reply(exchange, new JSONObject().put("code", 404).put("msg", "unknown app"));
            return;
        }
        reply(exchange, new JSONObject().put("code", SUCCESS).put("data", config));
    }

    private static void upload(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, byte[]> form = multipart(exchange, body);
        byte[] archive = form.remove("file");
        if (archive == null || form.get("appId") == null) {
            reply(exchange, new JSONObject().put("code", 400).put("msg", "appId and file are required"));
            return;
        }
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                files.put(e.getName(), new String(readAll(zip), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            reply(exchange, new JSONObject().put("code", 400).put("msg", "not a gzipped zip: " + e));
            return;
        }
        UPLOADS.add(new Upload(text(form), files));
        reply(exchange, new JSONObject().put("code", SUCCESS).put("data", new JSONObject().put("files", files.size())));
    }

    private static void pages(HttpExchange exchange, byte[] body) throws Exception {
        String data = text(multipart(exchange, body)).get("requestDataSecret");
        try {
            PAGE_REPORTS.add(new JSONObject(data));
        } catch (Exception e) {
            reply(exchange, new JSONObject().put("code", 400).put("msg", "requestDataSecret is not JSON"));
            return;
        }
        reply(exchange, new JSONObject().put("code", SUCCESS));
    }

    private static void reply(HttpExchange exchange, JSONObject json) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        LocalServer.reply(exchange, 200, json.toString());
    }

    /** multipart/form-data parts by field name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return parts;
        String delimiter = "--" + type.substring(b + 9).trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Map<String, String> text(Map<String, byte[]> form) {
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, byte[]> e : form.entrySet()) {
            fields.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
