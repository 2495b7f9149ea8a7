/*
 * Sends a WebView request through OkHttp when its host is white-listed, so the connection uses
 * HTTP-DNS addresses. handleInterceptRequest filters the request, copies its method, its headers
 * and the body the caller passes in, runs it on one shared client, and turns the reply into a
 * WebResourceResponse. The client's resolver asks the default DNSManager at connection time and
 * falls back to the system DNS when that has no address.
 */
package com.talvetra.welrenix;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads a WebView request itself when its host is on the HTTP-DNS white list, connecting to the
 * address the DNS service gives (the TLS check still uses the host name). Any other request, or one
 * that fails here, gets null and the WebView loads it as usual.
 */
public class WebDNSHandler {

    private static volatile OkHttpClient sClient;

    private static OkHttpClient client() {
        if (sClient == null) {
            synchronized (WebDNSHandler.class) {
                if (sClient == null) {
                    // Redirects are not followed, so a 3xx reply goes back to the WebView, which
                    // follows it with its own request.
                    sClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .followRedirects(false)
                            .dns(hostname -> {
                                // Fetched on every resolution, so a manager from a later init is
                                // used without rebuilding the client.
                                DNSManager manager = DNSManager.getDefault();
                                List<InetAddress> addresses = new ArrayList<>();
                                if (manager != null) {
                                    // A blocking look-up on OkHttp's connecting thread. A host off
                                    // the list gives no addresses and goes to the system DNS.
                                    for (String ip : manager.getUsableHostList(hostname, true)) {
                                        addresses.add(InetAddress.getByName(ip));
                                    }
                                }
                                return addresses.isEmpty() ? Dns.SYSTEM.lookup(hostname) : addresses;
                            })
                            .build();
                }
            }
        }
        return sClient;
    }

    /**
     * body is the request body the caller captured, since WebResourceRequest doesn't expose one.
     */
    public static WebResourceResponse handleInterceptRequest(byte[] body, WebView view, WebResourceRequest request) {
        try {
            DNSManager manager = DNSManager.getDefault();
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            if (manager == null || uri.getHost() == null || !manager.isWhiteHost(uri.getHost())
                    || !("http".equals(scheme) || "https".equals(scheme))) {
                return null;
            }
            String method = request.getMethod() == null ? "GET" : request.getMethod();
            boolean hasBody = "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
            // A POST, PUT or PATCH without its captured body is left to the WebView rather than
            // sent empty.
            if (hasBody && body == null) {
                return null;
            }
            Request.Builder builder = new Request.Builder().url(uri.toString());
            Map<String, String> headers = request.getRequestHeaders();
            String contentType = null;
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // header() replaces, so of two names differing only in case the later wins.
                    // The Content-Type value is also kept for the body's media type.
                    builder.header(h.getKey(), h.getValue());
                    if ("content-type".equalsIgnoreCase(h.getKey())) {
                        contentType = h.getValue();
                    }
                }
            }
            // Other methods get no body, as OkHttp requires for GET and HEAD.
            builder.method(method, hasBody ? RequestBody.create(body, contentType == null ? null : MediaType.parse(contentType)) : null);
            Response response = client().newCall(builder.build()).execute();
            ResponseBody responseBody = response.body();
            MediaType type = responseBody == null ? null : responseBody.contentType();
            // With no content type the reply is served as text/html. For example,
            // "application/json; charset=utf-8" gives the mime type application/json and the
            // charset UTF-8.
            String mime = type == null ? "text/html" : type.type() + "/" + type.subtype();
            String charset = type == null || type.charset() == null ? "UTF-8" : type.charset().name();
            Map<String, String> responseHeaders = new HashMap<>();
            for (String name : response.headers().names()) {
                // One value per name: for a repeated header such as Set-Cookie, header() gives the
                // last one.
                responseHeaders.put(name, response.header(name));
            }
            // WebResourceResponse rejects an empty reason phrase, and OkHttp gives an empty
            // message for HTTP/2 replies.
            String reason = TextUtils.isEmpty(response.message()) ? "OK" : response.message();
            return new WebResourceResponse(mime, charset, response.code(), reason, responseHeaders,
                    responseBody == null ? null : responseBody.byteStream());
        } catch (Exception e) {
            // Any failure, including a network error, returns null, so the WebView loads the
            // request itself.
            return null;
        }
    }
}
