package app.tracking

import android.app.Application
import app.settings.AppTokenHolder
import com.game.sdk.biz.bean.UserDataHelper
import com.mm.radar.VersionType
import com.mm.rifle.Rifle
import com.talvetra.biz.util.UtilKit
import com.talvetra.mdp.netlib.http.HttpConfig
import com.talvetra.autotracker.android.sdk.MATConfigOptions
import com.talvetra.autotracker.android.sdk.MomoAutoTrackerAPI
import com.talvetra.autotracker.android.sdk.bridge.MATBridgeManager
import com.talvetra.autotracker.android.sdk.bridge.MATRequestBridger
import com.talvetra.mdp.netlib.http.HttpClient

/**
 * Starts each part of the SDK that nothing else starts. GameSdkBridge.initSDK calls init once the HTTP
 * stack is built, and start once the listener and push are set up.
 */
object SdkInitializer {

    fun init(application: Application, httpConfig: HttpConfig?) {
        // Crash reporting first, and in the main process Radar (APM).
        Rifle.init(application, AppTokenHolder.getToken(), if (UserDataHelper.isDebugBuild) VersionType.Debug else VersionType.Release)
        UtilKit.context = application
        // Analytics: the tracker posts through the SDK's OkHttp client (built from httpConfig) to the
        // host in the system property "tracker.host".
        if (httpConfig != null) {
            MATBridgeManager.registerBridger(MATRequestBridger::class.java, TrackRequestBridge(HttpClient.getInstance().okHttp,
                System.getProperty("tracker.host", "https://gateway-stage.example/demo")))
        }
    }

    /** The tracker starts last, once its request bridge and the host listener are in place. */
    fun start(application: Application) {
        MomoAutoTrackerAPI.startWithConfigOptions(application, MATConfigOptions())
    }
}
