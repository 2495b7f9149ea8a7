/*
 * Exposes the SDK to the host app as one singleton. initSDK sets up the app context, the debug
 * flag, the HTTP config, the MDevice module, push and tracking in a fixed order. Login and logout
 * update the cookie, user id and push registration, report a device-info event and refetch app
 * config. The object shares the host listener with PushManager and keeps the HttpConfig that
 * initSDK creates and onLogout reuses.
 */
package com.game.sdk.bridge

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import app.defaults.Logger
import app.network.NetworkConfig
import app.settings.AppTokenHolder
import app.tracking.AnalyticsTracker
import app.tracking.SdkInitializer
import com.game.sdk.biz.bean.UserDataHelper
import com.game.sdk.core.listener.GameSdkListener
import com.game.sdk.network.metrics.NetworkMonitoringManager
import com.game.sdk.network.utils.CommonParamUtils
import com.game.sdk.push.PushManager
import com.hjq.permissions.XXPermissions
import com.talvetra.hdata.android.MDevice
import com.talvetra.mdp.netlib.http.HttpConfig
import com.talvetra.mmutil.app.AppContext
import org.json.JSONObject
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * SDK 入口：初始化、登录登出、推送授权与埋点上报。
 */
object GameSdkBridge {

    private var listener: GameSdkListener? = null
    /**
     * Stays null until initSDK runs initHttp. Until then, onLogout's safe call skips the
     * common-param refresh.
     */
    private var httpConfig: HttpConfig? = null

    private fun applyListener(hostListener: GameSdkListener) {
        listener = hostListener
        PushManager.setListener(hostListener)
    }

    private fun initHttp() {
        // Reads AppContext.sContext, so AppContext.init must already have run, which initSDK
        // ensures. The same config is registered with Retrofit and kept for later calls.
        httpConfig = NetworkConfig.createHttpConfig(AppContext.sContext).also {
            NetworkConfig.initRetrofit(it)
        }
    }

    private fun initMD(context: Context) {
        val appId = AppTokenHolder.getToken()
        Logger.info("Sdk", "initMD appId=$appId")
        // 通过反射初始化 MDevice，缺少依赖时跳过
        runCatching {
            val mdeviceCls = Class.forName("com.talvetra.hdata.android.MDevice")
            val dnsCls = Class.forName("com.talvetra.welrenix.DNSManager")
            // The proxy answers only getDnsInstance, with DNSManager.getInstance(appId); every
            // other Config method returns null.
            val config = Proxy.newProxyInstance(
                MDevice.Config::class.java.classLoader,
                arrayOf(MDevice.Config::class.java)
            ) { _, method, _ ->
                if (method.name == "getDnsInstance") dnsCls.getMethod("getInstance", String::class.java).invoke(null, appId) else null
            }
            mdeviceCls
                .getMethod("init", Context::class.java, MDevice.Config::class.java)
                .invoke(null, context, config)
        }.onFailure { Logger.error("Sdk", "initMD skipped: ${it.message}") }
    }

    fun initAppContext(application: Application) {
        AppContext.init(application)
    }

    /**
     * Returns silently when the application is null. params must be valid JSON or JSONObject
     * throws. debugBuild is compared as text, so {"debugBuild":true} and {"debugBuild":"true"}
     * both turn the flag on.
     */
    fun initSDK(application: Application?, listener: GameSdkListener, params: String) {
        if (application == null) return
        AppContext.init(application)
        UserDataHelper.isDebugBuild = JSONObject(params).optString("debugBuild", "false") == "true"
        NetworkMonitoringManager.setup(UserDataHelper.isDebugBuild)
        // Must come before SdkInitializer.init below, which receives the httpConfig built here.
        initHttp()
        initMD(application)
        NetworkMonitoringManager.mergeInnerHostsToDns(AppTokenHolder.getToken())
        SdkInitializer.init(application, httpConfig)
        applyListener(listener)
        PushManager.init(application)
        PushManager.flushCachedPushToken()
        SdkInitializer.start(application)
        AnalyticsTracker.collectDeviceInfo("guest", "")
    }

    /**
     * Returns early when params is null or empty. A missing userId stays empty, which skips push
     * registration. A missing debugBuild resets the debug flag to false, so each login rewrites
     * it. isRegister picks the reported event; for example, true gives "register".
     */
    fun onLogIn(params: String?) {
        if (TextUtils.isEmpty(params)) return
        val json        = JSONObject(params)
        val userId      = json.optString("userId", "")
        val imToken     = json.optString("imToken", "")
        val isRegister  = json.optBoolean("isRegister", false)
        val debugBuild  = json.optString("debugBuild", "false")
        CommonParamUtils.setCookie(imToken)
        UserDataHelper.userId = userId
        UserDataHelper.isDebugBuild = debugBuild == "true"
        AnalyticsTracker.collectDeviceInfo(if (isRegister) "register" else "login", userId)
        if (!TextUtils.isEmpty(userId)) PushManager.registerAfterLogin(userId)
        NetworkMonitoringManager.fetchAppConfig(AppTokenHolder.getToken())
    }

    /**
     * Clears only the user id, so the debug flag survives. Reports logout under the caller's
     * userId, then rebuilds the HTTP common params from the current country and language codes.
     */
    fun onLogout(userId: String) {
        PushManager.unregister()
        UserDataHelper.clear()
        AnalyticsTracker.collectDeviceInfo("logout", userId)
        httpConfig?.setCommonParams(
            CommonParamUtils.buildRequestParams(NetworkConfig.getCountryCode(), NetworkConfig.getLanguage2())
        )
        NetworkMonitoringManager.fetchAppConfig(AppTokenHolder.getToken())
    }

    /** 上报网络指标 JSON，空白时忽略，透传给网络监控模块。 */
    fun reportNetworkMetrics(json: String) {
        if (json.isBlank()) return
        NetworkMonitoringManager.report(json)
    }

    /**
     * Falls back to the application context, and logs and gives up when both are null. Below API
     * 33, notifications need no runtime permission, so a grant is reported directly. Otherwise the
     * result arrives through NotificationPermissionCallback.
     */
    fun requestPushAuthorization(context: Context?, params: String) {
        val appContext = context ?: AppContext.sContext
        if (appContext == null) { Logger.error("Sdk", "requestPushAuthorization: context null"); return }
        Logger.info("Sdk", "requestPushAuthorization")
        if (Build.VERSION.SDK_INT < 33) { PushManager.onNotificationPermissionResult(true); return }
        XXPermissions.with(appContext).permission("android.permission.POST_NOTIFICATIONS").request(NotificationPermissionCallback())
    }

    fun onLanguageChanged(jsonString: String?) {
    }

    /**
     * Also flushes the cached push token right after the new listener is installed.
     */
    fun setListener(hostListener: GameSdkListener) {
        applyListener(hostListener)
        PushManager.flushCachedPushToken()
    }

    /**
     * Logs only the length of eventInfoJson. Missing or unparsable info falls back to an empty
     * map, so the event is still tracked. The type is upper-cased with Locale.ROOT, so "pv" maps
     * to trackPageView on any device locale; unknown types are logged and dropped.
     */
    fun onTrackEvent(eventType: String, pageName: String, eventInfoJson: String?) {
        Logger.info("Sdk", "onTrackEvent eventType=$eventType pageName=$pageName eventInfoJson=${if (eventInfoJson.isNullOrEmpty()) "null_or_empty" else "length=${eventInfoJson.length}"}")
        val params = NetworkConfig.parseJsonToMap(eventInfoJson) ?: HashMap<String, String>().also {
            Logger.info("Sdk", "onTrackEvent parse null or failed, track with empty params")
        }
        when (eventType.uppercase(Locale.ROOT)) {
            "MV" -> { Logger.info("Sdk", "onTrackEvent MV pageName=$pageName");       AnalyticsTracker.trackView(pageName, params) }
            "PV" -> { Logger.info("Sdk", "onTrackEvent PV pageName=$pageName");       AnalyticsTracker.trackPageView(pageName, params) }
            "PD" -> { Logger.info("Sdk", "onTrackEvent PD pageName=$pageName");       AnalyticsTracker.trackPageDuration(pageName, params) }
            "MC" -> { Logger.info("Sdk", "onTrackEvent MC pageName=$pageName");       AnalyticsTracker.trackClick(pageName, params) }
            else -> Logger.error("Sdk", "onTrackEvent unknown eventType=${eventType.uppercase(Locale.ROOT)} pageName=$pageName, no track")
        }
    }
}
