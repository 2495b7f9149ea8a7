/*
 * Runs DNSManager against a local HTTP-DNS stub whose records are posted once, before any test.
 * Managers are created per app id with init and fetched with getInstance, which throws for an id
 * that was never initialised. The server is asked only about white-listed hosts, which match
 * whatever their case, and the config's local default records answer when the server has none. The
 * same manager is then plugged into both device configs, so each HttpDnsImpl lookup and the
 * WebView handler resolve through it.
 */
package com.talvetra.welrenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stubserver.DeviceEndpoints;
import stubserver.LocalServer;

/** HTTP DNS through DNSManager, both HttpDnsImpls and the WebView DNS handler. */
@RunWith(RobolectricTestRunner.class)
public class DNSManagerTest {

    /**
     * Shared by all tests: started once, with its URL set as the DNS server property.
     */
    static LocalServer server;

    /**
     * A fixed config in which only the app id and the default local records vary between tests.
     */
    static class Cfg extends IMDDNSConfig {
        final String appId;
        final String local;

        Cfg(String appId, String local) {
            this.appId = appId;
            this.local = local;
        }

        @Override public String getUid() { return "u1"; }
        @Override public String getAppId() { return appId; }
        @Override public String getVersion() { return "1"; }
        @Override public String getLat() { return "0"; }
        @Override public String getLng() { return "0"; }
        @Override public String getNetworkType() { return "wifi"; }
        @Override public boolean isNetworkAvailable() { return true; }
        /**
         * JSON mapping hosts to IP lists, used when the server has no answer for a host.
         */
        @Override public String getDefaultLocalDNSConfigs() { return local; }
        @Override public String getUserAgent() { return "test-agent"; }
        /**
         * This host counts as white-listed without ever being added.
         */
        @Override public String getPreHosts() { return "pre.dns.test"; }
    }

    /** Gives the HTTP-DNS server a record, as its operator would. */
    static void record(String host, String ip) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/dns/records").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"" + host + "\":[\"" + ip + "\"]}").getBytes(StandardCharsets.UTF_8));
        }
        // Setup fails unless the server accepted the record.
        assertEquals(200, c.getResponseCode());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
        // Set before any init, so every manager asks this server.
        System.setProperty(DNSManager.SERVER_PROPERTY, server.baseUrl());
        record("white.dns.test", "10.1.2.3");
        record("web.dns.test", "127.0.0.1");
    }

    @Test
    public void answersWhiteListedHostsFromTheDnsServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The local default answers for gone.dns.test, a host the server has no record for.
        DNSManager.init(app, new Cfg("dns-app", "{\"gone.dns.test\":[\"10.9.9.9\"]}"), "dns-app");
        DNSManager dns = DNSManager.getInstance("dns-app");
        // Counts the queries so far, to show the next lookup sends none.
        int before = DeviceEndpoints.dnsQueries().size();

        // Not yet white-listed: the result is empty and no query is sent.
        assertEquals("", dns.getUsableHost("white.dns.test"));
        assertEquals("off the white list, the server is not asked", before, DeviceEndpoints.dnsQueries().size());

        // A blank entry is included too; the uppercase lookup below still matches the lowercase
        // entry.
        dns.addWhiteHostList(new HashSet<>(java.util.Arrays.asList("white.dns.test", "gone.dns.test", " ")));
        assertEquals("10.1.2.3", dns.getUsableHost("WHITE.dns.test"));
        // The last query the server saw carries the config's app id and uid.
        Map<String, String> query = DeviceEndpoints.dnsQueries().get(DeviceEndpoints.dnsQueries().size() - 1);
        assertEquals("dns-app", query.get("appid"));
        assertEquals("u1", query.get("uid"));

        // The server has no record and cannot resolve it: the local default record answers.
        assertArrayEquals(new String[]{"10.9.9.9"}, dns.getUsableHostList("gone.dns.test", true));
        // pre.dns.test comes only from getPreHosts and was never added.
        assertTrue(dns.isWhiteHost("pre.dns.test"));
    }

    @Test(expected = IllegalStateException.class)
    public void getInstanceBeforeInitThrows() {
        // No init was ever run for this app id.
        DNSManager.getInstance("never-initialized");
    }

    @Test
    public void bothHttpDnsImplsAndTheWebViewHandlerUseIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The local default is empty here, so every answer comes from the server.
        DNSManager.init(app, new Cfg("web-app", ""), "web-app");
        DNSManager dns = DNSManager.getInstance("web-app");
        dns.addWhiteHostList(Collections.singleton("web.dns.test"));
        // Both device configs now return this manager, and each HttpDnsImpl below is expected to
        // resolve through it.
        com.talvetra.hdata.android.MDevice.config = new com.talvetra.hdata.android.MDevice.Config() {
            @Override public MDDNSEntrance getDnsInstance() { return dns; }
            @Override public okhttp3.EventListener.Factory getOkhttpEventListenerFactory(java.util.ArrayList<okhttp3.EventListener> l) { return null; }
        };
        com.talvetra.obvavio.MMDevice.config = () -> dns;

        List<InetAddress> viaUtils = new com.talvetra.utils.network.HttpDnsImpl().lookup("web.dns.test");
        assertEquals("127.0.0.1", viaUtils.get(0).getHostAddress());
        List<InetAddress> viaObvavio = new com.talvetra.obvavio.network.HttpDnsImpl().lookup("web.dns.test");
        assertEquals("127.0.0.1", viaObvavio.get(0).getHostAddress());

        // Keeps the stub's port but uses the white-listed host, so the address the handler
        // resolves leads back to the stub.
        int port = Uri.parse(server.baseUrl()).getPort();
        WebResourceRequest request = new Req(Uri.parse("http://web.dns.test:" + port + "/dns/resolve?host=web.dns.test"));
        // A non-null response means the handler fetched the page itself; the /dns/resolve body is
        // expected to contain the resolved IP.
        WebResourceResponse response = WebDNSHandler.handleInterceptRequest(null, null, request);
        assertNotNull(response);
        assertEquals(200, response.getStatusCode());
        assertTrue(read(response.getData()).contains("127.0.0.1"));
        assertNull("other hosts load as usual", WebDNSHandler.handleInterceptRequest(null, null,
                new Req(Uri.parse("http://other.dns.test/"))));
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * A minimal request: a GET for the main frame, not a redirect, with a single Accept header.
     */
    static class Req implements WebResourceRequest {
        final Uri uri;

        Req(Uri uri) {
            this.uri = uri;
        }

        @Override public Uri getUrl() { return uri; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "*/*"); }
    }
}
