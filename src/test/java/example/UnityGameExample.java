/*
 * Runs GameManager through one whole game session under Robolectric and prints what happens, with
 * no assertions. A LocalServer is started first and given a metrics strategy, and a set-up
 * Activity is made UnityPlayer.currentActivity. GameManager then runs the session in order: init,
 * initSdk, login, tracking and metrics calls, push authorization, utility calls, logout and
 * onDestroy. After each step, idle() lets background work finish and the main looper drain. At the
 * end the test prints what the tracker, metrics and push endpoints recorded, and printPushServer
 * shows the push registrations at three points of the session.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import app.settings.AppTokenHolder;
import com.eltavia.dokiapart.GameManager;
import com.mm.radar.pagepath.PageManager;
import com.talvetra.welrenix.DNSManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.DeviceEndpoints;
import stubserver.LocalServer;
import stubserver.PushEndpoints;
import stubserver.TrackerEndpoints;

/**
 * Plays the game's part as Unity does: its Activity becomes Unity's current activity, then the game
 * calls GameManager. What Unity receives is printed as "Unity <- ..." by the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playTheGame() throws Exception {
        // Started before anything else, so the strategy post below and the endpoint lists read at
        // the end have a server behind them.
        LocalServer server = LocalServer.start().pointSdkHere();
        // The metrics strategy that the metrics service hands out, as its console would set it.
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "/metrics/strategy")
                .post(RequestBody.create("{\"enabled\":true,\"successRate\":100,\"errorRate\":100,"
                        + "\"errorMaxTime\":5000,\"hosts\":{\".game.test\":\"api\"}}", MediaType.get("application/json")))
                .build()).execute().close();

        // setup() takes the Activity through create, start and resume, so it is already in the
        // foreground when GameManager.init receives it.
        ActivityController<Activity> unityActivity = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = unityActivity.get();
        // the device's own id, as a phone has one
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // and the Google Play services app, which FCM needs for its token
        shadowOf(activity.getPackageManager()).addPackage("com.google.android.gms");
        // Set before GameManager.getInstance and init, because the game's calls run against
        // Unity's current activity.
        UnityPlayer.currentActivity = activity;
        GameManager game = GameManager.getInstance();

        game.init(activity);
        idle();
        // Only printed; the two heights are whatever init worked out for this Robolectric
        // Activity.
        System.out.println("notch height=" + game.getNotchHeight() + " bottom height=" + game.getBottomHeight());

        game.initSdk("{\"debugBuild\":\"false\"}");
        idle();
        // Printed after initSdk and one idle, so any lifecycle tracking it started has had a
        // chance to run.
        System.out.println("radar: app in foreground=" + PageManager.getInstance().isAppForeground());
        printPushServer();
        // printPushServer is called just before this login and again after the next idle, so the
        // two lines show how the push registrations change once a user is logged in.
        game.login("{\"userId\":\"u1001\",\"imToken\":\"session-1001\",\"isRegister\":false}");
        System.out.println("isLoggedIn=" + game.isLoggedIn());
        idle();
        printPushServer();
        System.out.println("HTTP DNS answers for the metrics host 127.0.0.1: "
                + DNSManager.getInstance(AppTokenHolder.getToken()).getUsableHost("127.0.0.1"));

        game.onTrackEvent("PV", "lobby", "{\"level\":\"3\"}");
        game.onTrackEvent("MV", "lobby", "{\"banner\":\"event\"}");
        game.onTrackEvent("PD", "lobby", "{\"duration\":\"42\"}");
        game.onTrackEvent("MC", "lobby", "{\"button\":\"start\"}");
        game.onTrackEvent("XX", "lobby", "{}"); // not a type the tracker knows: not tracked
        // Under the strategy posted above, this report and the next fall under its ".game.test"
        // host key: the first is a success (code 200) and the second a failure (code 0 with
        // err_code and err_msg).
        game.reportNetworkMetricsWithMessage("{\"url\":\"https://api.game.test/v1/room\",\"code\":200,\"t_all\":120}");
        game.reportNetworkMetricsWithMessage("{\"url\":\"https://api.game.test/v1/shop\",\"code\":0,\"err_code\":\"-1004\",\"err_msg\":\"timeout\"}");
        game.reportNetworkMetricsWithMessage("{\"url\":\"https://cdn.other.test/a.png\",\"code\":200}"); // outside the strategy
        game.requestPushAuthorization("{}");
        idle();
        // the player taps "Allow" in the system dialog, and the game comes back to the front
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting alone completes nothing: the permission answer is read when the Activity comes
        // back to the front. pause().resume() is therefore what finishes the request made by
        // requestPushAuthorization, and the idle after it delivers the result.
        unityActivity.pause().resume();
        idle();

        game.requestLocalize("menu.start");
        game.copyToClipboard("invite-42");
        System.out.println("clipboard=" + game.getClipboardText());
        System.out.println("deviceUuid=" + game.getDeviceUuid());
        System.out.println("systemInfo=" + GameManager.getSystemInfo());
        System.out.println("sdkVersion=" + GameManager.getSdkVersion());

        // Logged out with the same user id the login used; isLoggedIn is printed again after the
        // idle to show the change.
        game.logout("u1001");
        idle();
        System.out.println("isLoggedIn=" + game.isLoggedIn());

        Thread.sleep(6000); // the tracker sends its batch 5 s after the first event
        idle();
        // Each batch keeps the query string it was sent with, and it is printed beside every event
        // in the batch. getString throws JSONException when an event lacks one of these keys,
        // which ends the test.
        for (TrackerEndpoints.Batch batch : TrackerEndpoints.batches()) {
            for (int i = 0; i < batch.events.length(); i++) {
                org.json.JSONObject event = batch.events.getJSONObject(i);
                System.out.println("tracker server got " + event.getString("event_type") + " " + event.getString("page_name")
                        + " " + event.getString("kwargs") + " user_id=" + event.getString("user_id")
                        + " device_id=" + event.getString("device_id") + " with " + batch.query);
            }
        }
        System.out.println("metrics server got " + DeviceEndpoints.uploads());
        printPushServer();
        // Called last, after every endpoint has been printed, so nothing above sees the game torn
        // down.
        game.onDestroy();
    }

    /**
     * Prints the registration count and then the alias of each registration, all on one line.
     */
    private static void printPushServer() {
        System.out.print("push server holds " + PushEndpoints.registrations().size() + " registration(s)");
        for (PushEndpoints.Registration r : PushEndpoints.registrations().values()) System.out.print(" alias=" + r.alias);
        System.out.println();
    }

    /**
     * The 300 ms sleep gives background threads time to post their results. idle() then runs
     * everything queued on the main looper; Robolectric's main looper does not run posted work
     * until it is idled, so without this no main-thread callback would fire.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
