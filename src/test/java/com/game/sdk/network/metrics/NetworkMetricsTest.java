/*
 * Robolectric tests of network metrics against one LocalServer shared by the class. It serves a
 * strategy endpoint and records strategy fetches and uploads in DeviceEndpoints. @BeforeClass
 * points the strategy-domain and DNS-server system properties at that server and posts a strategy
 * that turns metrics on and maps hosts to types. Before each test, setUp initialises AppContext,
 * points the statistics host at the server, runs NetworkMonitoringManager.setup and waits until
 * the fetched strategy is enabled. Uploads arrive asynchronously, so tests poll upload() before
 * checking a report's fields.
 */
package com.game.sdk.network.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eltavia.dokiapart.GameManager;
import com.game.sdk.bridge.GameSdkBridge;
import com.talvetra.android.network.metrics.Config;
import com.talvetra.android.network.metrics.NetworkMetricsEventListenerFactory;
import com.talvetra.android.network.metrics.NetworkMetricsStatistics;
import com.talvetra.android.network.metrics.Strategy;
import com.talvetra.android.network.metrics.StrategyFetcher;
import com.talvetra.mmutil.app.AppContext;
import com.talvetra.welrenix.DNSManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.DeviceEndpoints;
import stubserver.LocalServer;

/** Network metrics, and reports from Unity, against the strategy and upload endpoints of the local server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMetricsTest {

    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
        // Set before any metrics or DNS code runs in the class, so both read this server's
        // address.
        System.setProperty(Strategy.DOMAINS_PROPERTY, server.baseUrl());
        System.setProperty(DNSManager.SERVER_PROPERTY, server.baseUrl());
        // With doOutput set, writing the body makes HttpURLConnection send a POST, which stores
        // the strategy that later fetches return.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/metrics/strategy").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"enabled\":true,\"successRate\":100,\"errorRate\":100,\"errorMaxTime\":5000,"
                    + "\"hosts\":{\".game.test\":\"api\",\"127.0.0.1\":\"local\"}}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request. A 200 means the strategy was stored before
        // any test runs.
        assertEquals(200, c.getResponseCode());
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about 10 s, then asserts with the given
        // message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Returns the first recorded upload whose "url" contains urlPart, or null if none does. An
     * upload without a "url" counts as "" and so never matches a non-empty part.
     */
    static Map<String, String> upload(String urlPart) {
        for (Map<String, String> u : DeviceEndpoints.uploads()) {
            if (u.getOrDefault("url", "").contains(urlPart)) return u;
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // A setup left by an earlier test in this process keeps its strategy: point it here too.
        NetworkMetricsStatistics.INSTANCE.updateHost(Collections.singleton(server.baseUrl()));
        NetworkMonitoringManager.INSTANCE.setup(false);
        // The posted strategy has "enabled" set to true, so this passes once a fetch from this
        // server has completed.
        await("strategy fetched", () -> StrategyFetcher.INSTANCE.getStrategy().get().getEnabled());
    }

    @Test
    public void m1_setupFetchesAndSavesTheStrategy() throws Exception {
        // The first fetch recorded since the server started. It carries the app id and OS from the
        // metrics config.
        Map<String, String> fetch = DeviceEndpoints.strategyFetches().get(0);
        assertEquals("YOUR_APP_ID", fetch.get("app"));
        assertEquals("Android", fetch.get("os"));
        Strategy strategy = StrategyFetcher.INSTANCE.getStrategy().get();
        // isMatch returns a pair: first tells whether a host rule matched, second gives that
        // rule's type. Here "cdn.game.test" matches the ".game.test" rule.
        assertEquals("api", strategy.isMatch("cdn.game.test").getSecond());
        assertFalse(strategy.isMatch("other.test").getFirst());

        // Init again with this test's application: the fetched strategy is saved there.
        Application app = RuntimeEnvironment.getApplication();
        NetworkMetricsStatistics.INSTANCE.init(app, new Config("YOUR_APP_ID", "2", () -> "u-1", null, null, null));
        // Mode 0 is Context.MODE_PRIVATE. The saved strategy JSON contains the host rule text.
        await("strategy saved", () -> app.getSharedPreferences("MMNetworkMetrics4Android", 0)
                .getString("MMNetworkMetrics4Android_STRATEGY", "").contains("game.test"));
        assertTrue(DeviceEndpoints.strategyFetches().stream().anyMatch(f -> "u-1".equals(f.get("uid"))));
    }

    @Test
    public void u7_m2_reportsReachTheUploadEndpointMapped() throws Exception {
        GameManager gm = GameManager.getInstance();
        // An empty report must be dropped without throwing. No assertion looks for an upload from
        // it.
        gm.reportNetworkMetricsWithMessage("");
        gm.reportNetworkMetricsWithMessage("{\"url\":\"https://ok.game.test/a\",\"t_all\":120,\"t_dns\":5,\"code\":200,\"net\":\"1\"}");
        gm.reportNetworkMetricsWithMessage("{\"url\":\"https://err.game.test/b\",\"t_all\":900,\"err_code\":\"-1001\",\"err_msg\":\"timeout\"}");
        // "other.test" matches no host rule, so no upload should be made for it.
        gm.reportNetworkMetricsWithMessage("{\"url\":\"https://other.test/c\",\"t_all\":10,\"code\":200}");
        await("both uploads", () -> upload("ok.game.test") != null && upload("err.game.test") != null);

        Map<String, String> ok = upload("ok.game.test");
        assertEquals("120", ok.get("t_all"));
        assertEquals("5", ok.get("t_dns"));
        assertEquals("200", ok.get("code"));
        assertEquals("api", ok.get("type"));
        // The report's "net" field is uploaded as "extra_net".
        assertEquals("1", ok.get("extra_net"));
        assertEquals("YOUR_APP_ID", ok.get("app"));
        Map<String, String> err = upload("err.game.test");
        assertEquals("-1001", err.get("err_code"));
        assertEquals("timeout", err.get("err"));
        // Gives a wrongly sent "other.test" upload 300 ms to arrive before its absence is
        // asserted.
        Thread.sleep(300);
        assertEquals("a host outside the strategy is not sent", null, upload("other.test"));
    }

    @Test
    public void m3_afterLoginTheInnerHostsAreOnTheDnsWhiteList() {
        GameSdkBridge.INSTANCE.onLogIn("{\"userId\":\"u-3\",\"imToken\":\"t\"}");
        // Runs the work the login posted to the main looper before the DNS white list is read.
        ShadowLooper.idleMainLooper();
        DNSManager dns = DNSManager.getInstance("YOUR_APP_TOKEN");
        // A host on the white list comes back as itself. A host not on it, such as "localhost"
        // below, comes back as "".
        assertEquals("127.0.0.1", dns.getUsableHost("127.0.0.1"));
        assertEquals("", dns.getUsableHost("localhost"));
    }

    @Test
    public void m4_anOkHttpCallRecordsItsTimings() throws Exception {
        List<String> forwarded = new CopyOnWriteArrayList<>();
        EventListener other = new EventListener() {
            @Override public void callEnd(Call call) { forwarded.add("callEnd"); }
        };
        OkHttpClient client = new OkHttpClient.Builder()
                .eventListenerFactory(new NetworkMetricsEventListenerFactory(null, Collections.singletonList(other)))
                .build();
        // Any URL on the server will do. The query host makes this call's upload easy to find, and
        // try-with-resources closes the response.
        try (Response response = client.newCall(new Request.Builder()
                .url(server.baseUrl() + "/dns/resolve?host=m4.game.test").build()).execute()) {
            assertEquals(200, response.code());
            // Reads the body to the end so the call finishes and its timings are complete.
            response.body().string();
        }
        await("timings uploaded", () -> upload("/dns/resolve?host=m4") != null);
        Map<String, String> u = upload("/dns/resolve?host=m4");
        assertEquals("200", u.get("code"));
        assertEquals("GET", u.get("op"));
        assertEquals("127.0.0.1", u.get("rip"));
        assertEquals("local", u.get("type"));
        assertTrue(u.toString(), Long.parseLong(u.get("t_all")) >= 0 && u.containsKey("t_conn"));
        assertEquals(Collections.singletonList("callEnd"), forwarded);
    }
}
