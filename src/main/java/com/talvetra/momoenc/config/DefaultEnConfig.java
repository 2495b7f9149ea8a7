/*
 * Default config for the encryption layer. exchangeKey posts form-encoded parameters to an
 * endpoint that a system property can override, and returns the UTF-8 body only on HTTP 200, or
 * null in every other case. The remaining getters return fixed values. loadLibrary wraps
 * System.loadLibrary and reports success as a boolean.
 */
package com.talvetra.momoenc.config;

import com.galravan.mdlog.MDLog;
import com.talvetra.mmutil.IOUtils;
import com.talvetra.momoenc.EncManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class DefaultEnConfig implements IEnConfig {
    /**
     * Endpoint used when the EXCHANGE_URL_SETTING system property is not set.
     */
    private final static String EXCHANGE_KEY_URL = "https://api.sample-service.example/v1/download/kosi/index";
    /** Setting that points the exchange at another server. */
    public final static String EXCHANGE_URL_SETTING = "momoenc.exchangeUrl";

    @Override
    public String exchangeKey(Map<String, String> params, Map<String, String> headers) {
        HttpURLConnection connection = null;
        BufferedInputStream input = null;
        try {
            URL url = new URL(System.getProperty(EXCHANGE_URL_SETTING, EXCHANGE_KEY_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Caller headers go first, so the Content-Type and User-Agent set after them replace
            // any caller header with the same name.
            if (headers != null) {
                for (String s : headers.keySet()) {
                    connection.setRequestProperty(s, headers.get(s));
                }
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", getUserAgent());
            DataOutputStream streamOutput = new DataOutputStream(connection.getOutputStream());
            StringBuilder content = new StringBuilder();
            // The body is built as key=value pairs ending in a trailing "&". Only the values are
            // URL-encoded, and null values are skipped. For example, type=1 and url "a b" give
            // "type=1&url=a+b&", in HashMap iteration order.
            for (String s : params.keySet()) {
                if (params.get(s) == null) continue;
                content.append(s).append("=")
                        .append(URLEncoder.encode(params.get(s), "UTF-8"))
                        .append("&");
            }
            // writeBytes keeps only the low byte of each char; the URL-encoded values are plain
            // ASCII.
            streamOutput.writeBytes(content.toString());
            streamOutput.flush();
            streamOutput.close();
            // Any status other than 200 returns null without reading the body.
            int respCode = connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                input = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int read;
                byte[] chunk = new byte[2048];
                // Reads in 2048-byte chunks until read reports end of stream.
                while ((read = input.read(chunk)) > 0) {
                    buf.write(chunk, 0, read);
                }
                return new String(buf.toByteArray(), "UTF-8");
            }
            return null;
        } catch (Exception e) {
            EncManager.logException(e);
            return null;
        } finally {
            // Runs on every path; input is still null when no 200 body was opened.
            IOUtils.closeQuietly(input);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean isEncHost(String url) {
        return true;
    }

    @Override
    public String getUserId() {
        return "123456789";
    }

    @Override
    public boolean isOpenEnc() {
        return true;
    }

    @Override
    public String getUserAgent() {
        // The version code is embedded in the agent string, giving "Android/5931".
        return "SampleChat/8.25_dev Android/" + getVersionCode() +
                " (IN2020; Android 10; Gapps 0; zh_CN; 1; OnePlus)";
    }

    @Override
    public boolean online() {
        return true;
    }

    @Override
    public int getVersionCode() {
        return 5931;
    }

    @Override
    public String getFixPToken() {
        return "YOUR_FIX_PTOKEN";
    }

    @Override
    public boolean loadLibrary(String libName) {
        // Throwable is caught so that link errors, which are Errors and not Exceptions, come back
        // as false instead of propagating.
        try {
            System.loadLibrary(libName);
            return true;
        } catch (Throwable e) {
            MDLog.printErrStackTrace(HttpConfigs.TAG, e);
        }
        return false;
    }

    @Override
    public String getDefaultAesKey() {
        return "YOUR_DEFAULT_AES_KEY";
    }
}
