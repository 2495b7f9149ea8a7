/*
 * Robolectric tests of PushManager against LocalServer's push endpoints, and of the push messages
 * and authorization answers Unity receives through GameManager. setUp captures System.out, where
 * Unity messages are printed, starts the server and adds the Play services package. It then
 * unregisters any push state left in the singleton, makes GameManager the bridge listener, and
 * replaces all observers with one that records tokens and messages. The start helper sets
 * PhotonPushManager.SERVER_PROPERTY and calls init. Tests change that property to an unreachable
 * address to cause failures and set it back to let retries succeed. Delays are driven by idling or
 * advancing the Robolectric main looper, and await polls for up to 10 s.
 */
package com.game.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.eltavia.dokiapart.GameManager;
import com.galravan.photon.push.PhotonPushManager;
import com.galravan.photon.push.msg.MoMessage;
import com.galravan.photon.push.notification.NotifyClickActivity;
import com.galravan.photon.push.thirdparty.fcm.FcmPushReceiver;
import com.galravan.photon.push.util.AlarmTimerUtil;
import com.game.sdk.bridge.GameSdkBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.LocalServer;
import stubserver.PushEndpoints;

/** Push, and the push authorization and push messages as Unity receives them through GameManager. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /**
     * Receives every Unity message that GameManager prints. count() and the contains checks read
     * it.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final List<String> observedTokens = new ArrayList<>();
    private final List<MoMessage> observedMessages = new ArrayList<>();
    private PrintStream out;
    private Application app;
    private LocalServer server;

    @Before
    public void setUp() {
        out = System.out;
        System.setOut(new PrintStream(unity, true));
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        // a phone with the Google Play services app, which FCM needs
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
        PushManager.INSTANCE.unregister();
        GameSdkBridge.INSTANCE.setListener(GameManager.getInstance());
        // Cleared before adding, so the observer lists only record this test's callbacks.
        PushManager.INSTANCE.getObservers().clear();
        PushManager.INSTANCE.getObservers().add(new PushManager.PushTokenObserver() {
            @Override
            public void onReceiveToken(String token) {
                observedTokens.add(token);
            }

            @Override
            public void onReceiveMessage(MoMessage message) {
                observedMessages.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    @Test
    public void startRegistersWithThePushServerAndUnityGetsTheToken() {
        String token = start(server.baseUrl());
        PushEndpoints.Registration registration = PushEndpoints.registrations().get(token);
        // The stub server's FCM token begins with "fcm-". No alias exists until a login registers
        // one.
        assertTrue(registration.thirdToken.startsWith("fcm-"));
        assertEquals(app.getPackageName(), registration.pkg);
        assertNull(registration.alias);
        // The exact Unity message: the client token is sent as a plain string Params.
        assertTrue(unity.toString().contains("{\"FunctionName\":\"unity.pushRegisterToken\",\"Params\":\"" + token + "\"}"));
        assertEquals(token, observedTokens.get(0));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three channels are expected after init, each with its own importance: msg high, default
        // default, others low.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("notification.msg").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("notification.default").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("notification.others").getImportance());
    }

    @Test
    public void loginRegistersTheAliasLogoutUnregistersAndNetworkBackRetries() {
        String token = start(server.baseUrl());
        PushManager.INSTANCE.registerAfterLogin("u42");
        await(() -> "u42".equals(PushEndpoints.registrations().get(token).alias));
        // Registering the alias after login must not send Unity a second token message.
        assertEquals(1, count("unity.pushRegisterToken"));
        PushManager.INSTANCE.unregister();
        await(() -> !PushEndpoints.registrations().containsKey(token));
        assertNull(PushManager.INSTANCE.getCachedClientToken());
        // without a token, the network coming back registers again 2 s later
        PushManager.INSTANCE.onNetworkConnected();
        // Advances the paused looper clock 2 s, so the delayed re-registration posted by
        // onNetworkConnected runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        await(() -> PushManager.INSTANCE.getCachedClientToken() != null);
    }

    @Test
    public void failedRegistrationKeepsTheTokenTheServerHolds() {
        String token = start(server.baseUrl());
        // a login while the server is down; the retry once it is back gets the same token, known again
        System.setProperty(PhotonPushManager.SERVER_PROPERTY, "http://127.0.0.1:1");
        PushManager.INSTANCE.registerAfterLogin("u4099");
        // Failure counts add up over the test, so each wait asks for one more than the last.
        awaitFailures(1);
        System.setProperty(PhotonPushManager.SERVER_PROPERTY, server.baseUrl());
        // Runs the retry scheduled 2 s after the first failure, now against the live server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        await(() -> token.equals(PushManager.INSTANCE.getCachedClientToken()));
        // The retry carries the alias from the failed login, and the server returns the same token
        // it already held.
        assertEquals("u4099", PushEndpoints.registrations().get(token).alias);
        // the server down again at the next login; the logout once it is back still unregisters
        System.setProperty(PhotonPushManager.SERVER_PROPERTY, "http://127.0.0.1:1");
        PushManager.INSTANCE.registerAfterLogin("u5");
        awaitFailures(2);
        System.setProperty(PhotonPushManager.SERVER_PROPERTY, server.baseUrl());
        // Even though the last login failed, unregister still reaches the server and removes the
        // token.
        PushManager.INSTANCE.unregister();
        await(() -> !PushEndpoints.registrations().containsKey(token));
    }

    @Test
    public void failedRegistrationRetriesAfter2And5And10Seconds() {
        // With an unreachable server, start returns null without waiting for a token.
        start("http://127.0.0.1:1");
        awaitFailures(1);
        // The first failure schedules a retry 2000 ms ahead on the main looper.
        assertEquals(2000, nextDelay());
        // a login while unregistered is one more attempt, not two
        PushManager.INSTANCE.registerAfterLogin("u7");
        // The login adds only one failure, and the next delay steps up to 5000 ms, so a login does
        // not reset the backoff.
        awaitFailures(2);
        assertEquals(5000, nextDelay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        awaitFailures(3);
        // The third failure schedules 10000 ms, which completes the 2, 5, 10 second sequence.
        assertEquals(10000, nextDelay());
        System.setProperty(PhotonPushManager.SERVER_PROPERTY, server.baseUrl());
        // The server is back before the 10 s retry runs, so that retry registers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        await(() -> PushManager.INSTANCE.getCachedClientToken() != null);
        // The alias from the login made during the failures is applied by the successful retry.
        assertEquals("u7", PushEndpoints.registrations().get(PushManager.INSTANCE.getCachedClientToken()).alias);
    }

    @Test
    public void fcmNotificationIsShownOnItsChannelAndItsClickReachesUnityOnce() throws Exception {
        ComponentName launcher = new ComponentName(app, "com.unity3d.player.UnityPlayerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        start(server.baseUrl());
        // A message with id, data, title, body and an explicit channel. Its fields are expected to
        // reach Unity when it is tapped.
        deliver(new Intent().putExtra("messageType", "1").putExtra("id", "m1").putExtra("data", "{\"room\":\"7\"}")
                .putExtra("gcm.n.title", "Hi").putExtra("gcm.n.body", "Come back")
                .putExtra("gcm.n.android_channel_id", "notification.msg"));
        deliver(new Intent().putExtra("messageType", "1").putExtra("gcm.n.title", "No channel"));
        // A message with no title or body shows no notification, so only two are shown.
        deliver(new Intent().putExtra("messageType", "1").putExtra("id", "data-only"));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(2, shown.size());
        // Picks the notifications by title, so the test does not depend on the order
        // getAllNotifications returns.
        Notification first = "Hi".equals(shown.get(0).extras.getString(Notification.EXTRA_TITLE)) ? shown.get(0) : shown.get(1);
        assertEquals("notification.msg", first.getChannelId());
        assertEquals("notification.default", (first == shown.get(0) ? shown.get(1) : shown.get(0)).getChannelId());

        // The Intent saved inside the notification's PendingIntent is what a tap would send.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        // Creating NotifyClickActivity with the tap intent makes it start the next activity, which
        // is then taken from its shadow.
        Intent launch = shadowOf(Robolectric.buildActivity(NotifyClickActivity.class, tap).create().get()).getNextStartedActivity();
        // the game's launcher hands the intent that opened it to the SDK, as the game does
        PushManager.INSTANCE.handlerPushData(launch, new Intent());
        // Runs the Unity message that handlerPushData posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        String got = unity.toString();
        assertTrue(got, got.contains("unity.pushNotification") && got.contains("m1") && got.contains("room"));
        assertEquals(launcher, launch.getComponent());
        // The tap must reach Unity once, even though the message was also delivered and shown.
        assertEquals(1, count("unity.pushNotification"));
    }

    @Test
    public void passThroughMessageReachesUnityAndObserversAndReportsReachTheServer() {
        start(server.baseUrl());
        // messageType "2" is a pass-through message. Its JSON data becomes a MoMessage for
        // observers and a pushNotification for Unity.
        deliver(new Intent().putExtra("messageType", "2")
                .putExtra("data", "{\"id\":\"p1\",\"type\":3,\"text\":\"hello\",\"data\":{\"k\":\"v\"}}"));
        MoMessage message = observedMessages.get(0);
        assertEquals("p1", message.id);
        assertEquals("v", message.data.get("k"));
        assertTrue(unity.toString().contains("unity.pushNotification") && unity.toString().contains("hello"));

        // data that is not JSON: a message without an id, which has no report
        deliver(new Intent().putExtra("messageType", "2").putExtra("data", "plain text"));
        PushManager.INSTANCE.reportPassThroughMessageShow(observedMessages.get(1), true);
        PushManager.INSTANCE.reportPassThroughMessageShow(message, true);
        PushManager.INSTANCE.reportPassThroughMessageClick(message);
        // Reports are sent asynchronously, so the test waits for the click before checking the
        // show report.
        await(() -> PushEndpoints.reports().stream().anyMatch(r -> "p1".equals(r.get("msgId")) && "click".equals(r.get("event"))));
        assertTrue(PushEndpoints.reports().stream().noneMatch(r -> "null".equals(r.get("msgId"))));
        assertTrue(PushEndpoints.reports().stream().anyMatch(r -> "p1".equals(r.get("msgId")) && "show".equals(r.get("event"))
                && "true".equals(r.get("shown"))));
    }

    @Test
    public void tappedNotificationIntentBecomesTheUserInfoExtraAndReachesUnity() throws Exception {
        Intent opened = new Intent().putExtra("id", "m9").putExtra("room", "1").setData(Uri.parse("game://open?room=5"));
        Intent main = PushManager.INSTANCE.handlerPushData(opened, new Intent());
        JSONObject info = new JSONObject(main.getStringExtra(PushManager.EXTRA_PUSH_USER_INFO));
        assertEquals("m9", info.getString("id"));
        assertEquals("5", info.getString("room"));
        assertEquals("game://open?room=5", info.getString("_deepLink"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.toString().contains("unity.pushNotification"));
        // An intent with no push data gets no user-info extra.
        assertNull(PushManager.INSTANCE.handlerPushData(new Intent(), new Intent()).getStringExtra(PushManager.EXTRA_PUSH_USER_INFO));
    }

    @Test
    public void alarmIsSetExactAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Both set and cancel use an Intent with the same component and action plus request code
        // 7. That is how a PendingIntent is matched for cancelling.
        Intent intent = new Intent(app, FcmPushReceiver.class).setAction("keepalive");
        long at = System.currentTimeMillis() + 60_000;
        AlarmTimerUtil.setAlarmTimer(app, intent, 7, at);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Expects an exact RTC_WAKEUP alarm at the given wall-clock time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        AlarmTimerUtil.cancelAlarmTimer(app, new Intent(app, FcmPushReceiver.class).setAction("keepalive"), 7);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void pushAuthorizationAsksThroughTheActivityAndAnswersUnity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // GameManager requests the permission through UnityPlayer.currentActivity, so it must be
        // this controller's activity.
        UnityPlayer.currentActivity = controller.get();

        GameManager.getInstance().requestPushAuthorization("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The answer reaches Unity only after the activity resumes, so the test pauses and resumes
        // it.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is nested JSON inside Params, so its quotes appear escaped in the output.
        assertTrue(unity.toString().contains("{\\\"granted\\\":true}"));

        // Denies, then asks again, so this time the answer after resume must be "granted": false.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GameManager.getInstance().requestPushAuthorization("{}");
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.toString().contains("{\\\"granted\\\":false}"));
    }

    /** Starts push against the given server; with a live one, waits for the client token. */
    private String start(String serverUrl) {
        System.setProperty(PhotonPushManager.SERVER_PROPERTY, serverUrl);
        PushManager.INSTANCE.init(app);
        // An unreachable server never yields a token, so the helper returns null without waiting.
        if (!serverUrl.equals(server.baseUrl())) return null;
        // Waits until both the cached token and the observer callback are in place, so callers can
        // read either.
        await(() -> PushManager.INSTANCE.getCachedClientToken() != null && !observedTokens.isEmpty());
        return PushManager.INSTANCE.getCachedClientToken();
    }

    /** Delivers one FCM message as Google Play services does: by starting the messaging service. */
    private void deliver(Intent message) {
        // Targets the FCM service with the messaging action, the way Play services delivers a
        // message.
        message.setClass(app, FcmPushReceiver.class).setAction("com.google.firebase.MESSAGING_EVENT");
        // Starts the service with flags 0 and startId 1, and the next line runs the work it
        // posted.
        Robolectric.buildService(FcmPushReceiver.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String function) {
        // A split with limit -1 keeps trailing empty strings, so pieces minus one equals the
        // number of matches, even when one ends the text.
        return unity.toString().split(function, -1).length - 1;
    }

    private void awaitFailures(int n) {
        // Counts "Push" log lines that start with "onToken failed". Each failed registration
        // attempt adds one.
        await(() -> ShadowLog.getLogsForTag("Push").stream().filter(l -> l.msg.startsWith("onToken failed")).count() >= n);
    }

    private long nextDelay() {
        // Both values come from the paused Robolectric uptime clock, so the difference is the
        // delay of the next scheduled main-looper task.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private static void await(BooleanSupplier condition) {
        // Gives up after 10 s of wall-clock time with an AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round idles the main looper, so work posted by background callbacks runs before
            // the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
