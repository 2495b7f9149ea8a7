package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eltavia.dokiapart.GameManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

/**
 * Plays the game's part as Unity does: its Activity becomes Unity's current activity, then the game
 * calls GameManager. What Unity receives is printed as "Unity <- ..." by the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playTheGame() throws Exception {
        LocalServer.start().pointSdkHere();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        GameManager game = GameManager.getInstance();

        game.init(activity);
        idle();
        System.out.println("notch height=" + game.getNotchHeight() + " bottom height=" + game.getBottomHeight());

        game.initSdk("{\"debugBuild\":\"false\"}");
        idle();
        game.login("{\"userId\":\"u1001\",\"imToken\":\"session-1001\",\"isRegister\":false}");
        System.out.println("isLoggedIn=" + game.isLoggedIn());
        idle();

        game.onTrackEvent("PV", "lobby", "{\"level\":\"3\"}");
        game.onTrackEvent("MC", "lobby", "{\"button\":\"start\"}");
        game.reportNetworkMetricsWithMessage("{\"url\":\"https://api.example/v1/room\",\"code\":200,\"t_all\":120}");
        game.requestPushAuthorization("{}");
        idle();

        game.requestLocalize("menu.start");
        game.copyToClipboard("invite-42");
        System.out.println("clipboard=" + game.getClipboardText());
        System.out.println("deviceUuid=" + game.getDeviceUuid());
        System.out.println("systemInfo=" + GameManager.getSystemInfo());
        System.out.println("sdkVersion=" + GameManager.getSdkVersion());

        game.logout("u1001");
        idle();
        System.out.println("isLoggedIn=" + game.isLoggedIn());
        game.onDestroy();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
