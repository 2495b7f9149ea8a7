/*
 * Talks to the crash server over HttpURLConnection. Every call funnels into request, which picks
 * the host, lets the strategy's interceptor adjust the connection, sends an optional body and
 * unwraps the JSON answer; callers treat a null result as failure. checkOverseaApp sets the region
 * flag that host reads, so calls made before its answer arrives go to the default host.
 */
package com.mm.rifle;

import com.mm.rifle.http.Interceptor;
import com.mm.rifle.symbols.Symbols;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The crash server's API. The system property {@value #HOST_PROPERTY} (e.g. http://127.0.0.1:port)
 * points every call at another host; otherwise the region host the app check chose is used.
 * The server answers {"ec":0,"data":...}; any other answer counts as a failure.
 */
public class RifleApi {
    public static final String HOST_PROPERTY = "rifle.api.host";
    private static final String HOST = "https://rifle-api.example";
    private static final String HOST_OVERSEA = "https://rifle-api-oversea.example";

    /**
     * Written on the worker by checkOverseaApp and read by host on any thread; it is volatile so
     * that thread sees the change.
     */
    private static volatile boolean sOversea;

    /**
     * Asks the server, on Rifle's worker, whether the app is served by the oversea region.
     */
    public static void checkOverseaApp(String appId) {
        ThreadUtils.execute(() -> {
            Object data = request("GET", "/rifle/app/check?appId=" + encode(appId), null, null);
            // On failure request returns null, and when the answer has no data it returns
            // JSONObject.NULL. Neither is a JSONObject, so in both cases the region stays as it
            // was.
            if (data instanceof JSONObject) {
                sOversea = ((JSONObject) data).optBoolean("oversea");
            }
        });
    }

    /**
     * The ones among symbolsArray whose uuid the server does not hold yet; null on error.
     */
    public static Symbols[] checkSystemSymbolsIsUpload(Symbols[] symbolsArray) throws JSONException {
        JSONArray body = new JSONArray();
        for (Symbols symbols : symbolsArray) {
            body.put(symbols.toJson());
        }
        Object data = request("POST", "/rifle/symbols/check?appId=" + encode(Global.appId),
                "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        // Any non-array answer, including a failed request, gives null rather than an empty array.
        if (!(data instanceof JSONArray)) return null;
        JSONArray missing = (JSONArray) data;
        List<Symbols> result = new ArrayList<>();
        // The result keeps symbolsArray's order and holds those whose uuid the server listed. For
        // example, A (uuid a) and B (uuid b) with the answer ["b"] give [B].
        for (Symbols symbols : symbolsArray) {
            for (int i = 0; i < missing.length(); i++) {
                if (missing.getString(i).equals(symbols.getUuid())) {
                    result.add(symbols);
                    break;
                }
            }
        }
        return result.toArray(new Symbols[0]);
    }

    /**
     * Uploads each library file; returns the ones the server took.
     */
    public static Symbols[] uploadSystemSymbols(Symbols[] symbolsArray) throws Exception {
        List<Symbols> uploaded = new ArrayList<>();
        for (Symbols symbols : symbolsArray) {
            JSONObject info = symbols.toJson();
            // simpleLibName and type are taken from toJson, so an unset simpleLibName goes out
            // empty and an unset type goes out as 0.
            String query = "?appId=" + encode(Global.appId) + "&uuid=" + encode(symbols.getUuid())
                    + "&libName=" + encode(symbols.getLibName()) + "&simpleLibName="
                    + encode(info.optString("simpleLibName")) + "&type=" + info.optInt("type");
            // Reads the whole file named by libName, so libName must be a readable path. An
            // IOException leaves both the loop and the method, and the libraries already sent are
            // not returned.
            byte[] lib = Files.readAllBytes(new File(symbols.getLibName()).toPath());
            // JSONObject.NULL counts as taken: any non-null answer means the server accepted the
            // file.
            if (request("POST", "/rifle/symbols/upload" + query, "application/octet-stream", lib) != null) {
                uploaded.add(symbols);
            }
        }
        return uploaded.toArray(new Symbols[0]);
    }

    /**
     * Uploads one stored crash report; true when the server took it.
     */
    static boolean uploadCrash(File report) {
        try {
            byte[] body = Files.readAllBytes(report.toPath());
            // The stored file name is sent along, so the server sees the same type_time_id.json
            // name that RifleHandler gave the report.
            return request("POST", "/rifle/crash/upload?appId=" + encode(Global.appId) + "&name="
                    + encode(report.getName()), "application/json", body) != null;
        } catch (Exception e) {
            CrashLog.printErrStackTrace(e);
            return false;
        }
    }

    static String host() {
        String host = System.getProperty(HOST_PROPERTY);
        // A property that is set but empty is ignored.
        if (host != null && !host.isEmpty()) return host;
        return sOversea ? HOST_OVERSEA : HOST;
    }

    private static String encode(String value) {
        try {
            // A null value becomes empty, so a query reads, for example, "appId=" rather than
            // "appId=null".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The answer's "data" (JSONObject.NULL when it has none), or null on any failure.
     */
    private static Object request(String method, String path, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(host() + path).openConnection();
            // Connect and read each get 15 s; a slow server ends in SocketTimeoutException, which
            // the catch below turns into a failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            // The null check on the strategy lets calls made before init still go out, just
            // without an interceptor.
            Interceptor interceptor = Global.strategy == null ? null : Global.strategy.refereeInterceptor();
            if (interceptor != null) {
                // Runs after the method is set and before the body is written, which is the last
                // point where headers can still be added.
                interceptor.intercept(connection);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, is a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                CrashLog.e(path + " answered " + code);
                return null;
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                answer = new JSONObject(out.toString("UTF-8"));
            }
            // A missing ec reads as -1, so an answer without it is refused just like a non-zero
            // one.
            if (answer.optInt("ec", -1) != 0) {
                CrashLog.e(path + " refused: " + answer.optString("em"));
                return null;
            }
            return answer.has("data") ? answer.get("data") : JSONObject.NULL;
        } catch (Exception e) {
            CrashLog.printErrStackTrace(e);
            return null;
        } finally {
            // The connection is disconnected on every path, including the early returns and
            // exceptions above.
            if (connection != null) connection.disconnect();
        }
    }
}
