/*
 * Robolectric tests that start the auto tracker, either directly or through the app's
 * SdkInitializer, against a local stub server, then check the events the stub receives. setUp
 * clears the tracker's static singletons by reflection so that each test starts it afresh. start
 * registers a request bridge to the stub before starting the tracker with default options.
 * awaitEvent flushes the tracker and reads the stub's batches until a match arrives, running the
 * main looper meanwhile. drainWorker waits for the tasks already queued on the tracker's thread
 * pool. bridgeTo and refusing swap the bridge that uploads go through, to make the server
 * unreachable or have it refuse batches.
 */
package com.talvetra.autotracker.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talvetra.autotracker.android.sdk.bridge.MATBridgeManager;
import com.talvetra.autotracker.android.sdk.bridge.MATParamHelper;
import com.talvetra.autotracker.android.sdk.bridge.MATRequestBridger;
import com.talvetra.autotracker.android.sdk.data.MATDBManager;
import com.talvetra.autotracker.android.sdk.data.MATSPUtil;
import com.talvetra.autotracker.android.sdk.floatwindow.service.FloatMonkService;
import com.talvetra.autotracker.android.sdk.floatwindow.view.FloatLayout;
import com.talvetra.autotracker.android.sdk.remote.MATSDKConfigManager;
import com.talvetra.autotracker.android.sdk.util.MATThreadPools;
import com.talvetra.autotracker.android.sdk.util.UUIDManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.network.NetworkConfig;
import app.tracking.SdkInitializer;
import app.tracking.TrackRequestBridge;
import com.game.sdk.biz.bean.UserDataHelper;
import com.game.sdk.network.utils.DeviceInfoUtil;
import com.mm.radar.pagepath.PageManager;
import com.unity3d.player.UnityPlayer;
import com.eltavia.dokiapart.GameManager;
import com.talvetra.mdp.netlib.http.HttpConfig;
import com.talvetra.mmutil.app.AppContext;
import okhttp3.OkHttpClient;
import stubserver.LocalServer;
import stubserver.TrackerEndpoints;

/**
 * Unity's track events through the started SDK; storage and upload, element config,
 * lifecycle events, H5 bridge, visual-tracking deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackerTest {

    /**
     * One stub server per test instance. The tracker host property and every bridge point at its
     * base URL.
     */
    private final LocalServer server = LocalServer.start();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test has its own Application: the tracker's singletons start afresh.
        reset(MomoAutoTrackerAPI.class, "sInstance", null);
        // The database, preferences, device UUID and remote-config singletons are cleared too, so
        // none keeps the previous test's Application.
        reset(MATDBManager.class, "sInstance", null);
        reset(MATSPUtil.class, "sInstance", null);
        reset(UUIDManager.class, "sInstance", null);
        reset(MATSDKConfigManager.class, "matsdkConfigManager", null);
        // remainingConfigPulls goes back to 2, so the limit on config pulls starts over in each
        // test.
        reset(MomoAutoTrackerHelper.class, "remainingConfigPulls", 2);
        // The stub keeps batches across tests. Clearing them lets counts, such as one MV shop
        // event, see only this test's uploads.
        TrackerEndpoints.batches().clear();
        // Only theGameActivityRunningBeforeTheStartCountsAndEventsCarryTheUserAndDevice sets a
        // current activity, so every other test starts without one.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void unityTrackEventsOfTheFourTypesReachTheTrackerWithTheCommonParams() throws Exception {
        // The app's network setup reads the tracker host from this property, so it must be set
        // before NetworkConfig builds the HTTP config.
        System.setProperty("tracker.host", server.baseUrl());
        AppContext.init(app);
        HttpConfig config = NetworkConfig.INSTANCE.createHttpConfig(app);
        NetworkConfig.INSTANCE.initRetrofit(config);
        SdkInitializer.INSTANCE.init(app, config);
        SdkInitializer.INSTANCE.start(app);
        GameManager game = GameManager.getInstance();
        game.init(Robolectric.buildActivity(Activity.class).setup().get());
        game.onTrackEvent("PV", "lobby", "{\"level\":\"3\"}");
        // A lowercase type with null parameters. The MV awaited below shows the type arrives in
        // upper case.
        game.onTrackEvent("mv", "lobby", null);
        game.onTrackEvent("PD", "lobby", "{}");
        game.onTrackEvent("MC", "lobby", "{}");
        // XX is not one of the four types and must be left out of every batch.
        game.onTrackEvent("XX", "lobby", "{}");

        JSONObject pageView = awaitEvent("PV", "lobby");
        assertEquals("lobby", pageView.getString("page_name"));
        JSONObject kwargs = new JSONObject(pageView.getString("kwargs"));
        assertEquals("3", kwargs.getString("level"));
        // device_id is one of the common params added to kwargs.
        assertTrue(kwargs.has("device_id"));
        for (String type : new String[]{"MV", "PD", "MC"}) awaitEvent(type, "lobby");
        // This runs only after the other three types have arrived, so an XX event queued with them
        // would have been uploaded by now.
        assertTrue(events("XX", null).isEmpty());
        // The newest batch's query string carries the common request params os and country.
        TrackerEndpoints.Batch batch = TrackerEndpoints.batches().get(TrackerEndpoints.batches().size() - 1);
        assertEquals("android", batch.query.get("os"));
        assertTrue(batch.query.containsKey("country"));
    }

    @Test
    public void theGameActivityRunningBeforeTheStartCountsAndEventsCarryTheUserAndDevice() throws Exception {
        System.setProperty("tracker.host", server.baseUrl());
        // as under Unity: the game's Activity, launched from a visual-tracking link, is resumed first
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class, link("report_id=r5")).setup();
        // The game activity is made Unity's current one, the activity the SDK finds running.
        UnityPlayer.currentActivity = game.get();
        // Zeroing activityCount makes the page manager see no started activity, as when the game
        // started before the SDK. isAppForeground below shows that start counted the running game.
        setInt(PageManager.getInstance(), "activityCount", 0);
        // The user id is set before start and must appear as user_id on the page view.
        UserDataHelper.INSTANCE.setUserId("u1001");
        AppContext.init(app);
        HttpConfig config = NetworkConfig.INSTANCE.createHttpConfig(app);
        NetworkConfig.INSTANCE.initRetrofit(config);
        SdkInitializer.INSTANCE.init(app, config);
        SdkInitializer.INSTANCE.start(app);
        // Running the main looper lets work that start posted there run, such as the deep-link
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PageManager.getInstance().isAppForeground());
        // The visual-tracking link in the game's launch intent is handled at start, so its report
        // id r5 is in the dialog.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("r5"));

        // AS enter is the app-start event for the game that was already in the foreground.
        awaitEvent("AS", "enter");
        JSONObject pageView = awaitEvent("PV", Activity.class.getCanonicalName());
        assertEquals("u1001", pageView.getString("user_id"));
        assertEquals(DeviceInfoUtil.INSTANCE.getDeviceId(), pageView.getString("device_id"));
        // Stopping the only activity puts the app in the background, which gives AQ leave.
        game.pause().stop();
        awaitEvent("AQ", "leave");
        // The user id sits in a singleton, so it is cleared for the other tests.
        UserDataHelper.INSTANCE.clear();
    }

    @Test
    public void eventsAreStoredAndABatchTheServerMissedIsSentByTheNextUpload() throws Exception {
        start();
        int deadPort;
        // Binding port 0 gets a free port, which is closed at once. Nothing listens there, so
        // uploads to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        bridgeTo("http://127.0.0.1:" + deadPort);
        MomoAutoTrackerAPI.sharedInstance().trackAppEventPointWithEventType("shop", "shop", "MV", new JSONObject().put("k", "v"));
        // The flush queues an upload, and the drain waits until that failed attempt is over.
        MomoAutoTrackerAPI.sharedInstance().flush();
        drainWorker();
        // Nothing arrived, yet the event must still be stored, as the upload at the end of this
        // test shows.
        assertTrue(TrackerEndpoints.batches().isEmpty());

        // A batch the server answers with a failure flag is kept too.
        MATBridgeManager.registerBridger(MATRequestBridger.class, refusing(server.baseUrl()));
        // Through the refusing bridge the server answers {"data":false}, and that batch must be
        // kept as well.
        MomoAutoTrackerAPI.sharedInstance().flush();
        drainWorker();

        // With the bridge back on the stub, the next flush inside awaitEvent sends the kept batch.
        bridgeTo(server.baseUrl());
        JSONObject event = awaitEvent("MV", "shop");
        assertEquals("shop", event.getString("page_name"));
        assertEquals("v", new JSONObject(event.getString("kwargs")).getString("k"));
        // s_device_id is the tracker's own UUID, not the device_id the app's DeviceInfoUtil
        // supplies.
        assertEquals(UUIDManager.getInstance(app).getUUID(), event.getString("s_device_id"));
        // Sent once: the batch is deleted after the server took it.
        MomoAutoTrackerAPI.sharedInstance().flush();
        drainWorker();
        // There is one copy: a batch is deleted once the server took it, so this flush sends
        // nothing again.
        assertEquals(1, events("MV", "shop").size());
    }

    @Test
    public void elementConfigTurnsAClickIntoAnEventAndLeavesOtherViewsOut() throws Exception {
        start();
        // The two element rules match a view by the page's canonical name, a dash and the view's
        // id name: button1 gives buy_click and button2 gives item_click.
        TrackerEndpoints.putElement(app.getPackageName(), 1, Activity.class.getCanonicalName() + "-button1", "buy_click");
        TrackerEndpoints.putElement(app.getPackageName(), 1, Activity.class.getCanonicalName() + "-button2", "item_click");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button buy = new Button(activity);
        buy.setId(android.R.id.button1);
        // This button has no id, so no rule can match it.
        Button other = new Button(activity);
        Button item = new Button(activity);
        item.setId(android.R.id.button2);
        FrameLayout root = new FrameLayout(activity);
        root.addView(item);
        root.addView(buy);
        root.addView(other);
        activity.setContentView(root);
        awaitEvent("PV", Activity.class.getCanonicalName());   // the page view pulled the config

        // Clicking the button without an id gives nothing. Clicking buy gives buy_click, and item,
        // passed as a list item, gives item_click.
        MomoAutoTrackerHelper.trackViewOnClick(other);
        MomoAutoTrackerHelper.trackViewOnClick(buy);
        MomoAutoTrackerHelper.trackListView(null, item, 0);
        JSONObject click = awaitEvent("MC", "buy_click");
        awaitEvent("MC", "item_click");
        // The first start's enter event is marked as a cold boot.
        assertEquals("{\"cold_boot\":true}", events("AS", "enter").get(0).getString("kwargs"));
        // There are exactly two clicks: the view without an id produced none.
        assertEquals(2, events("MC", null).size());
        assertNotNull(click.getString("event_id"));
    }

    @Test
    public void activityStartAndStopGiveEnterPageViewDisappearLeaveAndTheSavedTerminal() throws Exception {
        start();
        // the terminal event an earlier run of the app saved
        MATSPUtil.getInstance(app).putString("app_terminal_info", MATParamHelper.createAppTerminalEvent(app, 42).toJson());
        // setup brings the activity to resumed, which gives the enter event and a page view.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        String page = Activity.class.getCanonicalName();
        awaitEvent("PV", page);
        // The 30 ms sleep is the least the page-disappear duration must show.
        sleep(30);
        controller.pause().stop();
        JSONObject leave = awaitEvent("AQ", "leave");
        long duration = new JSONObject(leave.getString("kwargs")).getLong("duration");
        // The session duration must be positive and under 60,000, the bound for this short run.
        assertTrue("duration " + duration, duration > 0 && duration < 60_000);
        JSONObject disappear = awaitEvent("PD", page);
        assertTrue(new JSONObject(disappear.getString("kwargs")).getLong("duration") >= 30);
        // There is only one enter event: stopping does not create another.
        assertEquals(1, events("AS", "enter").size());
        // The terminal event saved by an earlier run is uploaded with client_timestamp 42, the
        // value passed to createAppTerminalEvent.
        assertEquals("42", awaitEvent("AT", "terminal").getString("client_timestamp"));
        // This run's terminal event waits for the next start of the app.
        assertFalse(MATSPUtil.getInstance(app).getString("app_terminal_info").isEmpty());
    }

    @Test
    public void webViewGetsTheH5BridgeOnceAndItsEventsAreTracked() throws Exception {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        // Loading through the helper enables JavaScript and adds the bridge interface before the
        // URL loads.
        MomoAutoTrackerHelper.loadUrl(webView, "https://h5.example/shop");
        assertEquals("https://h5.example/shop", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Object bridge = shadowOf(webView).getJavascriptInterface("Momo_App_Report_Sdk_Bridge");
        assertTrue(bridge instanceof AppWebViewInterface);
        MomoAutoTrackerHelper.loadUrl(webView, "https://h5.example/cart");
        // The same object comes back after a second load, so the bridge is added only once per
        // WebView.
        assertTrue(bridge == shadowOf(webView).getJavascriptInterface("Momo_App_Report_Sdk_Bridge"));

        ((AppWebViewInterface) bridge).trackEvent("{\"event_type\":\"MC\",\"event_name\":\"h5_buy\","
                + "\"page_name\":\"h5_shop\",\"kwargs\":{\"sku\":\"42\"}}");
        // The H5 JSON is tracked with its own type, name and page. Its kwargs object arrives as a
        // JSON string, parsed below.
        JSONObject event = awaitEvent("MC", "h5_buy");
        assertEquals("h5_shop", event.getString("page_name"));
        assertEquals("42", new JSONObject(event.getString("kwargs")).getString("sku"));
    }

    @Test
    public void deepLinkOpensVisualTrackingWithAFloatWindowThatATapCloses() {
        start();
        // Allowing overlays lets the float window open once the dialog is confirmed.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(Activity.class, link("report_id=r7")).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("r7"));
        // Confirming the dialog starts FloatMonkService. Idling runs what the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatMonkService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records a started service, so the service is created here to add its
        // window.
        Robolectric.buildService(FloatMonkService.class).create();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // These are the views the service added to the window manager. The last FloatLayout among
        // them is used.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        FloatLayout floatLayout = null;
        for (View v : views) if (v instanceof FloatLayout) floatLayout = (FloatLayout) v;
        assertNotNull(floatLayout);
        long now = SystemClock.uptimeMillis();
        // a straight horizontal drag moves the window
        floatLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        floatLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 45, 5, 0));
        // The drag runs from x 5 to x 45 at the same y, so the window's x becomes 45 - 5 = 40.
        assertEquals(40, ((WindowManager.LayoutParams) floatLayout.getLayoutParams()).x);
        // A down and an up at the same point count as a tap, which stops the service.
        floatLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        floatLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FloatMonkService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void deepLinkWithATypeRegistersTheDeviceAndOneWithoutReportIdSaysSo() {
        start();
        // The type=register link sends the stub a registration with the device UUID and the report
        // id.
        Robolectric.buildActivity(Activity.class, link("report_id=r9&type=register")).setup();
        // Waits for both the registration request and the dialog.
        await(() -> !TrackerEndpoints.registrations().isEmpty()
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(UUIDManager.getInstance(app).getUUID(), TrackerEndpoints.registrations().get(0).get("deviceId"));
        assertEquals("r9", TrackerEndpoints.registrations().get(0).get("reportId"));
        // The latest dialog must come to mention "registered" once the registration is answered.
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("registered"));

        // A register link without report_id makes no request. The dialog shows the fixed message
        // compared below.
        Robolectric.buildActivity(Activity.class, link("type=register")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("report_id为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mat://report.com?" + query));
    }

    /**
     * The bridge is registered before the start, so the tracker's first requests already go to the
     * stub.
     */
    private void start() {
        bridgeTo(server.baseUrl());
        MomoAutoTrackerAPI.startWithConfigOptions(app, new MATConfigOptions());
    }

    /** The tracker bridge, but every upload is answered {"data":false}. */
    private static MATRequestBridger refusing(String host) {
        // A post call with two arguments gets the failure-flag JSON without any request. Every
        // other method is invoked on a real bridge to the host.
        MATRequestBridger real = new TrackRequestBridge(new OkHttpClient(), host);
        return (MATRequestBridger) Proxy.newProxyInstance(MATRequestBridger.class.getClassLoader(),
                new Class<?>[]{MATRequestBridger.class}, (proxy, method, args) -> method.getName().equals("post")
                        && args.length == 2 ? "{\"ec\":0,\"data\":false}" : method.invoke(real, args));
    }

    private static void bridgeTo(String host) {
        // A new bridge on a fresh OkHttpClient. The tests that switch hosts rely on a new
        // registration replacing the one uploads go through.
        MATBridgeManager.registerBridger(MATRequestBridger.class, new TrackRequestBridge(new OkHttpClient(), host));
    }

    private static void setInt(Object target, String name, int value) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared on that
        // class itself.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        // The field is static, so it is set with a null target. setAccessible allows private
        // fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Waits until the tracker's worker has run everything queued so far. */
    private static void drainWorker() {
        AtomicBoolean done = new AtomicBoolean();
        // Waiting through await also idles the main looper, so work the queued tasks post there
        // runs too.
        MATThreadPools.getInstance().execute(() -> done.set(true));
        await(done::get);
    }

    /** The events of that type (and name, unless null) the tracker server holds. */
    private static List<JSONObject> events(String type, String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (TrackerEndpoints.Batch batch : TrackerEndpoints.batches()) {
            JSONArray events = batch.events;
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                // optString gives an empty string for a missing field, so an event with no type or
                // name never matches.
                if (type.equals(e.optString("event_type")) && (name == null || name.equals(e.optString("event_name")))) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    private static JSONObject awaitEvent(String type, String name) {
        List<JSONObject> found = new ArrayList<>();
        await(() -> {
            // Each poll flushes first, so stored events are sent before the stub is read.
            MomoAutoTrackerAPI.sharedInstance().flush();
            try {
                // found grows across polls, but the first poll that finds anything ends the wait.
                // The earliest match in batch order is returned.
                found.addAll(events(type, name));
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a JSON error becomes an
                // assertion failure.
                throw new AssertionError(e);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void await(BooleanSupplier condition) {
        // Each wait allows ten seconds and idles the main looper every round, so the SDK's
        // main-thread work keeps going.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}
