/*
 * Adapts OkHttp to OkDownload's connection interface. The factory makes one connection per URL,
 * addHeader fills its request, and execute runs the request on the calling thread. The Connected
 * getters read the stored response. Every connection shares one lazily built client whose listener
 * keeps a CDNInfo per URL in DownloadHelper and fills it in as each phase of the call happens.
 */
package com.talvetra.mdp.netlib.download;

import com.talvetra.mdp.netlib.util.DownloadHelper;
import com.talvetra.mdp.netlib.util.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkDownload connection over OkHttp. Its client's DownloadEventListener records each URL's call, DNS,
 * connect and TLS times and the CDN address in DownloadHelper, which DownloadManager reports.
 * Timeouts are UrlUtils' (seconds).
 */
public class DownloadConnection implements com.liulishuo.okdownload.core.connection.DownloadConnection,
        com.liulishuo.okdownload.core.connection.DownloadConnection.Connected {

    /**
     * Shared by every connection and built on first use, so UrlUtils' timeouts are read once;
     * later changes to them do not apply.
     */
    private static OkHttpClient client;

    private final Request.Builder requestBuilder;
    private volatile Call call;
    private volatile Response response;
    private volatile Thread owner;

    private DownloadConnection(String url) {
        requestBuilder = new Request.Builder().url(url);
    }

    /**
     * Each OkDownload request gets a new instance built from its URL, so no request builder or
     * response is shared between downloads.
     */
    public static com.liulishuo.okdownload.core.connection.DownloadConnection.Factory createFactory() {
        return DownloadConnection::new;
    }

    /**
     * Synchronized so that two downloads starting together cannot build two separate clients.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(UrlUtils.getTimeout(), TimeUnit.SECONDS)
                    .readTimeout(UrlUtils.getReadTimeout(), TimeUnit.SECONDS)
                    .eventListener(new DownloadEventListener())
                    .build();
        }
        return client;
    }

    @Override
    public void addHeader(String name, String value) {
        requestBuilder.addHeader(name, value);
    }

    @Override
    public Connected execute() throws IOException {
        // Recorded before the call so release can tell whether it runs on the executing thread.
        owner = Thread.currentThread();
        call = client().newCall(requestBuilder.build());
        // Blocks until the headers arrive. If this throws, response stays null, and the Connected
        // getters below require a response.
        response = call.execute();
        return this;
    }

    /** From another thread only cancels: the reply is closed by the thread that reads it. */
    @Override
    public void release() {
        // Each volatile field is read once into a local, so the null check and the use see the
        // same value.
        Call c = call;
        if (c != null) c.cancel();
        Response r = response;
        // When another thread calls release, the stored response stays open after the cancel.
        if (r != null && Thread.currentThread() == owner) r.close();
    }

    @Override
    public int getResponseCode() {
        return response.code();
    }

    @Override
    public InputStream getInputStream() {
        // Streams the body directly; it can be read only until the response is closed.
        return response.body().byteStream();
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        // Maps each header name to every value sent for it.
        return response.headers().toMultimap();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return response.header(name);
    }

    @Override
    public String getProtocol() {
        // Gives OkHttp's protocol name, such as "http/1.1" or "h2".
        return response.protocol().toString();
    }

    /**
     * Records per URL, in milliseconds of System.currentTimeMillis, the phases of each call.
     */
    public static class DownloadEventListener extends EventListener {

        public DownloadEventListener() {
        }

        /**
         * Entries are keyed by the full URL string, so a second call to the same URL that starts
         * meanwhile replaces the first call's entry.
         */
        private static CDNInfo info(Call call) {
            return DownloadHelper.getInstance().get(call.request().url().toString());
        }

        @Override
        public void callStart(Call call) {
            // A new CDNInfo at each call start, so timings from an earlier download of the same
            // URL are not mixed into this one.
            CDNInfo info = new CDNInfo();
            info.callStart = System.currentTimeMillis();
            DownloadHelper.getInstance().put(call.request().url().toString(), info);
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            info(call).dnsStartTime = System.currentTimeMillis();
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<java.net.InetAddress> inetAddressList) {
            info(call).dnsEndTime = System.currentTimeMillis();
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            info(call).connectStart = System.currentTimeMillis();
        }

        @Override
        public void secureConnectStart(Call call) {
            info(call).sslStartTime = System.currentTimeMillis();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            info(call).sslEndTime = System.currentTimeMillis();
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            info(call).connectEnd = System.currentTimeMillis();
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            // OkHttp also reports acquiring a pooled connection, so the address is set even when
            // DNS and connect are skipped.
            info(call).cdnIp = connection.route().socketAddress().getAddress().getHostAddress();
        }

        @Override
        public void callEnd(Call call) {
            info(call).callEnd = System.currentTimeMillis();
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            // Failures also set callEnd, so the duration of a failed download can be measured too.
            info(call).callEnd = System.currentTimeMillis();
        }
    }

    /**
     * One URL's timings (null when the phase did not happen, e.g. DNS and connect on a reused
     * connection) and the address it was fetched from.
     */
    public static class CDNInfo {
        /**
         * The listener sets these private fields directly, which is allowed because both classes
         * are nested in the same top-level class. volatile lets a reader on another thread see
         * each write.
         */
        private volatile String cdnIp;
        private volatile Long callStart;
        private volatile Long callEnd;
        private volatile Long dnsStartTime;
        private volatile Long dnsEndTime;
        private volatile Long sslStartTime;
        private volatile Long sslEndTime;
        private volatile Long connectStart;
        private volatile Long connectEnd;

        public String getCdnIp() {
            return cdnIp;
        }

        public Long getCallStart() {
            return callStart;
        }

        public Long getCallEnd() {
            return callEnd;
        }

        public Long getDnsStartTime() {
            return dnsStartTime;
        }

        public Long getDnsEndTime() {
            return dnsEndTime;
        }

        public Long getSslStartTime() {
            return sslStartTime;
        }

        public Long getSslEndTime() {
            return sslEndTime;
        }

        public Long getConnectStart() {
            return connectStart;
        }

        public Long getConnectEnd() {
            return connectEnd;
        }

        @Override
        public String toString() {
            return "CDNInfo{cdnIp=" + cdnIp + ", callStart=" + callStart + ", callEnd=" + callEnd
                    + ", dnsStart=" + dnsStartTime + ", dnsEnd=" + dnsEndTime + ", sslStart=" + sslStartTime
                    + ", sslEnd=" + sslEndTime + ", connectStart=" + connectStart + ", connectEnd=" + connectEnd + "}";
        }
    }
}
