package app.tracking

import android.app.Application
import app.settings.AppTokenHolder
import com.game.sdk.biz.bean.UserDataHelper
import com.galravan.apm.framework.page.ActivityLifeCycleHelper
import com.mm.radar.VersionType
import com.mm.rifle.Rifle
import com.talvetra.biz.util.UtilKit
import com.talvetra.mdp.netlib.http.HttpConfig
import com.talvetra.autotracker.android.sdk.MATConfigOptions
import com.talvetra.autotracker.android.sdk.MomoAutoTrackerAPI
import com.talvetra.autotracker.android.sdk.bridge.MATBridgeManager
import com.talvetra.autotracker.android.sdk.bridge.MATParamBridger
import com.talvetra.autotracker.android.sdk.bridge.MATRequestBridger
import com.talvetra.mdp.netlib.http.HttpClient
import com.unity3d.player.UnityPlayer

/**
 * Starts each part of the SDK that nothing else starts. GameSdkBridge.initSDK calls init once the HTTP
 * stack is built, and start once the listener and push are set up.
 */
object SdkInitializer {

    fun init(application: Application, httpConfig: HttpConfig?) {
        // Crash reporting first, and in the main process Radar (APM).
        Rifle.init(application, AppTokenHolder.getToken(), if (UserDataHelper.isDebugBuild) VersionType.Debug else VersionType.Release)
        // The game's Activity was created, started and resumed before Unity first called the SDK.
        ActivityLifeCycleHelper.activityRunning(UnityPlayer.currentActivity)
        UtilKit.context = application
        // Analytics: the tracker posts through the SDK's OkHttp client (built from httpConfig) to the
        // host in the system property "tracker.host".
        if (httpConfig != null) {
            MATBridgeManager.registerBridger(MATRequestBridger::class.java, TrackRequestBridge(HttpClient.getInstance().okHttp,
                System.getProperty("tracker.host", "https://gateway-stage.example/demo")))
        }
        MATBridgeManager.registerBridger(MATParamBridger::class.java, TrackParamBridge(application))
    }

    /**
     * The tracker starts last, once its request bridges and the host listener are in place, from
     * the game's running Activity so that it counts that Activity as started.
     */
    fun start(application: Application) {
        MomoAutoTrackerAPI.startWithConfigOptions(UnityPlayer.currentActivity ?: application, MATConfigOptions())
    }
}
