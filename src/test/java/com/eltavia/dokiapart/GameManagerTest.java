/*
 * Robolectric tests of the GameManager methods that Unity calls. setUp redirects System.out into a
 * buffer, because messages to Unity are printed there as "Unity <- SdkReceiver.OnNativeMessage"
 * lines. It also builds an Activity, sets it as UnityPlayer.currentActivity and initialises the
 * GameManager singleton with it. tearDown restores the real stdout. Since GameManager is a
 * singleton, state set by one test, such as login, can persist into the next.
 */
package com.eltavia.dokiapart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.game.sdk.network.utils.CommonParamUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;
import stubserver.PushEndpoints;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What Unity calls on GameManager: insets, SDK start, login and logout, messages to Unity, clipboard, device info. */
@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {

    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream out;
    private Activity activity;
    private GameManager manager;

    @Before
    public void setUp() {
        out = System.out;
        // Autoflush pushes each println into the buffer at once, so the assertions see it without
        // an explicit flush.
        System.setOut(new PrintStream(unity, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        manager = GameManager.getInstance();
        // Runs after currentActivity is set, so init sees the test's activity.
        manager.init(activity);
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    @Test
    public void initAsksForTheNotchAndKeepsInsetsWithoutOne() {
        // Runs work that init posted to the main looper before the insets are read. A Robolectric
        // activity has no notch, so both values stay 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getNotchHeight());
        assertEquals(0, manager.getBottomHeight());
    }

    @Test
    public void messagesReachUnityAsNativeBeanJson() {
        manager.requestLocalize("menu.start");
        manager.callUnity("unity.trackEvent", (Object) java.util.Collections.singletonMap("k", "v"));
        manager.onPushAuthorizationDidChange(true);
        String got = unity.toString();
        assertTrue(got, got.contains("Unity <- SdkReceiver.OnNativeMessage "
                + "{\"FunctionName\":\"unity.localize\",\"Params\":\"menu.start\"}"));
        assertTrue(got, got.contains("{\"FunctionName\":\"unity.trackEvent\",\"Params\":\"{\\\"k\\\":\\\"v\\\"}\"}"));
        assertTrue(got, got.contains("{\"FunctionName\":\"unity.pushAuthChanged\",\"Params\":\"{\\\"granted\\\":true}\"}"));
    }

    @Test
    public void clipboardRoundTrip() {
        manager.copyToClipboard("invite-42");
        assertEquals("invite-42", manager.getClipboardText());
    }

    @Test
    public void deviceAndSystemInfo() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", manager.getDeviceUuid());
        // Expects exactly four key=value pairs in this order, with no "&" inside any value.
        assertTrue(GameManager.getSystemInfo().matches("lang=[^&]*&os_version=[^&]*&MANUFACTURER=[^&]*&BRAND=[^&]*"));
        assertEquals("1.0.23", GameManager.getSdkVersion());
        assertEquals(0, GameManager.getKeyboardHeight());
    }

    @Test
    public void initSdkThenLoginAndLogoutReachTheSdk() throws Exception {
        LocalServer.start().pointSdkHere();
        // Registers the Google Play services package so the push path that needs it can start.
        shadowOf(activity.getPackageManager()).addPackage("com.google.android.gms");
        manager.initSdk("{\"debugBuild\":\"false\"}");
        // A second initSdk, with empty options, must not stop the login that follows from working.
        manager.initSdk("{}");
        manager.login("{\"userId\":\"u7\",\"imToken\":\"s-7\"}");
        assertTrue(manager.isLoggedIn());
        // The imToken from the login JSON becomes the cookie that CommonParamUtils sends.
        assertEquals("s-7", CommonParamUtils.INSTANCE.getCookie());
        // The push alias is registered on the server asynchronously, so the test polls for it.
        assertTrue(await(() -> PushEndpoints.registrations().values().stream().anyMatch(r -> "u7".equals(r.alias))));
        assertTrue(unity.toString().contains("unity.pushRegisterToken"));

        manager.logout("{\"userId\":\"u7\"}");
        assertFalse(manager.isLoggedIn());
        assertTrue(await(() -> PushEndpoints.registrations().values().stream().noneMatch(r -> "u7".equals(r.alias))));
    }

    /**
     * Polls up to 50 times, sleeping 100 ms each time (about 5 s), and idles the main looper so
     * posted callbacks run. It returns the final result instead of throwing.
     */
    private static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    @Test
    public void nullStringsFromUnityAreIgnored() {
        // Every null argument must be ignored without an exception, and a null token must not be
        // forwarded to Unity.
        manager.login(null);
        manager.onLanguageChanged(null);
        manager.onTrackEvent(null, null, null);
        manager.onPushDidRegisterWithToken(null);
        assertFalse(unity.toString().contains("unity.pushRegisterToken"));
    }
}
