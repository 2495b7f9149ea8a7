/*
 * Drives the device module against a local stub server. The class starts the server once and
 * points the DNS manager at it through a system property, then each test initialises MDevice and
 * watches the module through callbacks. Trace collects the JSON lines the module reports and their
 * node names, and await polls for a node, so tests can assert on the order and fields of reported
 * steps. Tests cover SDK start-up wiring, the device-id fallback to a saved id, data collection
 * ending on the failure node, and a report post that reaches the server on its second try through
 * HTTP DNS.
 */
package com.talvetra.hdata.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.game.sdk.bridge.GameSdkBridge;
import com.game.sdk.core.listener.GameSdkListener;
import com.obvavio.mmuid.android.MD;
import com.talvetra.obvavio.device.InstallationIDHelper;
import com.talvetra.obvavio.tools.MContext;
import com.talvetra.utils.device.ParameterHolder;
import com.talvetra.utils.device.Utils;
import com.talvetra.utils.network.HttpClient;
import com.talvetra.utils.tools.TraceCallBack;
import com.talvetra.welrenix.DNSManager;
import com.talvetra.welrenix.IMDDNSConfig;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.EventListener;
import stubserver.DeviceEndpoints;
import stubserver.LocalServer;

/**
 * Device module start, device id and device report. The native codec is not in this process; Robolectric's instrumentation of its package
 * makes each native call answer null, so the code runs on its own path for a codec that gives nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.talvetra.hdata.android"})
public class MDeviceTest {

    static LocalServer server;

    // Set once for the class, ahead of every test that initialises the DNS manager.
    @BeforeClass
    public static void startServer() {
        server = LocalServer.start();
        System.setProperty(DNSManager.SERVER_PROPERTY, server.baseUrl());
    }

    static class Trace implements TraceCallBack {
        /**
         * Copy-on-write lists, since the module calls back from its own threads while the test
         * thread reads.
         */
        final List<String> nodes = new CopyOnWriteArrayList<>();
        final List<JSONObject> lines = new CopyOnWriteArrayList<>();

        @Override
        public void onTraceCallBack(String tag, String data) {
            try {
                JSONObject line = new JSONObject(data);
                lines.add(line);
                nodes.add(line.getString("node"));
            } catch (Exception e) {
                // A line that is not JSON is kept whole as its node name, so await can still match
                // plain tags.
                nodes.add(data);
            }
        }

        void await(String node) throws InterruptedException {
            // Polls every 50 ms for up to 200 rounds, about 10 s. The failure message lists every
            // node seen.
            for (int i = 0; i < 200 && !nodes.contains(node); i++) Thread.sleep(50);
            assertTrue(node + " in " + nodes, nodes.contains(node));
        }
    }

    @Test
    public void initSdkStartsTheDeviceModuleWithTheDnsManager() {
        Application app = RuntimeEnvironment.getApplication();
        GameSdkBridge.INSTANCE.initSDK(app, new GameSdkListener() {
            @Override public String trackEvent(String params) { return ""; }
            @Override public void onPushDidRegisterWithToken(String token) { }
            @Override public void onPushDidReceiveNotification(String payloadJson) { }
            @Override public void onPushAuthorizationDidChange(boolean granted) { }
        }, "{}");
        // Start-up work posted to the main looper runs only once the looper is idled here.
        ShadowLooper.idleMainLooper();

        assertNotNull(MDevice.config);
        // The config's DNS instance must be the one registered under the token the SDK starts
        // with.
        assertSame(DNSManager.getInstance("YOUR_APP_TOKEN"), MDevice.config.getDnsInstance());
        assertSame(app, MContext.getContext());
    }

    @Test
    public void deviceIdFallsBackToTheSavedIdWhenTheFetchFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MDevice.init(context, null);
        // Clears the cached id so that a value left by an earlier test cannot answer the request.
        com.talvetra.obvavio.tools.Utils.mmuid = null;
        // The preference key is private, so it is read through reflection to save the id under the
        // same key the module reads.
        Field key = com.talvetra.obvavio.tools.Utils.class.getDeclaredField("SERVER_MMUID");
        key.setAccessible(true);

        // The fetch's own fields are read once per process (the installation id is saved then).
        InstallationIDHelper.getInstallationId();

        // A saved id: the fetch fails (the codec gives no payload) and answers it; it is then kept
        // for MD.getMmuid.
        final Object[] got = new Object[1];
        // commit rather than apply, so the value is written before the request starts.
        context.getSharedPreferences(com.talvetra.obvavio.tools.Utils.SP_FILE_NAME, 0).edit()
                .putString((String) key.get(null), "saved-mmuid").commit();
        CountDownLatch done = new CountDownLatch(1);
        // Both callbacks release the latch, so a wrong outcome shows as a mismatched value instead
        // of a timeout.
        MDevice.getMMuidV3("acc-1", new MDevice.MmuidCallBack() {
            @Override public void onMMUIDGetComplete(String mmuid) { got[0] = mmuid; done.countDown(); }
            @Override public void onMMUIDGetError(Throwable t) { got[0] = t; done.countDown(); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals("saved-mmuid", got[0]);
        assertEquals("saved-mmuid", MD.getMmuid(context, "scene"));
    }

    @Test
    public void collectReportsEachStepAndEndsOnTheCodecsPath() throws Exception {
        MDevice.init(RuntimeEnvironment.getApplication(), null);
        Trace trace = new Trace();
        // The failure node is awaited because the codec yields no payload. The first line must be
        // the start node carrying the account id and source.
        MDevice.collect("login", "acc-3", "session-3", "1", "agent/1", "SampleApp", trace);
        trace.await("DATA_COLLECTION_FAILED");
        assertEquals("START_COLLECTION_DATA", trace.nodes.get(0));
        assertEquals("acc-3", trace.lines.get(0).getString("account_id"));
        assertEquals("login", trace.lines.get(0).getString("source"));

        // An empty client name is refused before any work starts.
        Trace refused = new Trace();
        MDevice.collect("guest", "", "s", "1", "agent/1", "", refused);
        refused.await("CALL_SDK_FAILED");

        // The payload: the collected fields, in plain form since the codec encrypts nothing.
        ParameterHolder holder = new ParameterHolder("acc-3", "session-3", "1", "login", "r1", "SampleApp", "n1", 1L);
        // Builds the payload directly to check which fields it gathers.
        String payload = Utils.getCollectData(holder, trace);
        assertTrue(payload, payload.contains("installation_id") && payload.contains("boot_integrity"));
    }

    @Test
    public void reportPostRetriesThroughHttpDns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/dns/records").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"report.dns.test\":[\"127.0.0.1\"]}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        DNSManager.init(app, new IMDDNSConfig() {
            @Override public String getUid() { return ""; }
            @Override public String getAppId() { return "report-app"; }
            @Override public String getVersion() { return "1"; }
            @Override public String getLat() { return "0"; }
            @Override public String getLng() { return "0"; }
            @Override public String getNetworkType() { return "wifi"; }
            @Override public boolean isNetworkAvailable() { return true; }
            @Override public String getDefaultLocalDNSConfigs() { return ""; }
            @Override public String getUserAgent() { return "ua"; }
            @Override public String getPreHosts() { return "report.dns.test"; }
        }, "report-app");
        // Points MDevice at the instance registered above, so its requests can use that resolver.
        MDevice.init(app, new MDevice.Config() {
            @Override public DNSManager getDnsInstance() { return DNSManager.getInstance("report-app"); }
            @Override public EventListener.Factory getOkhttpEventListenerFactory(ArrayList<EventListener> l) { return null; }
        });

        Trace trace = new Trace();
        int before = DeviceEndpoints.reports().size();
        // The report URL carries the stub server's port, read from its base URL.
        int port = Uri.parse(server.baseUrl()).getPort();
        ParameterHolder holder = new ParameterHolder("acc-4", "s4", "1", "login", "r4", "SampleApp", "n4", 1L);
        // doPost returns after its retries, so the trace and the server's report list are read
        // right after it.
        new HttpClient("http://report.dns.test:" + port + "/device/report", "payload-4").doPost(holder, trace);

        // The first try (system DNS) cannot resolve the host; the second goes through HTTP DNS.
        assertTrue(trace.nodes.toString(), trace.nodes.contains("WAIT_ONE_SECOND_AND_REQUEST_AGAIN"));
        // times records the attempt that succeeded: 2, the one after the one-second wait.
        JSONObject success = trace.lines.get(trace.nodes.indexOf("NETWORK_REQUEST_SUCCESSFUL_TIMES"));
        assertEquals(2, success.getInt("times"));
        // Exactly one report arrives, since the first attempt never reached the server.
        assertEquals(before + 1, DeviceEndpoints.reports().size());
    }
}
