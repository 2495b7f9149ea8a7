/*
 * Wraps a third-party push SDK: it sets up three notification channels and starts the SDK with a
 * receiver, then passes tokens, notification clicks and pass-through messages on to one
 * GameSdkListener and to any registered observers. init must run first, because it installs the
 * receiver and sets isInitialized, which the retry logic checks. When registration fails, a retry
 * is posted on the main looper with growing delays, up to a fixed number of attempts. The count
 * resets only when a token arrives or on unregister. Launch intents are turned into a JSON
 * user-info string, which is also sent to the listener.
 */
package com.game.sdk.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.galravan.photon.push.PhotonPushManager
import com.galravan.photon.push.PushMessageReceiver
import com.galravan.photon.push.msg.MoMessage
import com.galravan.photon.push.notification.MoNotify
import com.game.sdk.core.listener.GameSdkListener

import app.settings.AppTokenHolder

import app.defaults.Logger
import app.defaults.orDefault

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

object PushManager {

    private const val TAG = "Push"

    /**
     * Every listener callback, and every token retry, runs on the main looper through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * CopyOnWriteArrayList lets observers be added or removed while a callback is iterating,
     * without a ConcurrentModificationException.
     */
    var observers = CopyOnWriteArrayList<PushTokenObserver>()

    /**
     * Replaces the single listener, and null clears it. Callbacks already posted read the field
     * when they run, so they reach whichever listener is set at that moment.
     */
    fun setListener(listener: GameSdkListener?) {
        this.listener = listener
        Logger.info(TAG, "setListener listener=${if (listener != null) "set" else "cleared"}")
    }

    // Delays before each successive token registration retry
    private val TOKEN_RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 10_000L)

    /**
     * Equals the number of delays, so attempts 1 to 3 map to indices 0 to 2 and the clamp in
     * scheduleTokenRetry never has to trim.
     */
    private const val MAX_TOKEN_RETRY = 3

    val NOTIFICATION_CHANNEL_ID_DEFAULT = "notification.default"
    val NOTIFICATION_CHANNEL_ID_MSG = "notification.msg"
    val NOTIFICATION_CHANNEL_ID_OTHERS = "notification.others"


    /**
     * Intent extra key under which handlerPushData stores the JSON user info on the main intent.
     */
    const val EXTRA_PUSH_USER_INFO: String = "chat_sdk.push.userInfo"
    
    private var listener: GameSdkListener? = null

    /**
     * Last token reported as successful, cleared on a failed onToken or on unregister. A non-empty
     * value stops any retry from being scheduled or run.
     */
    private var myToken: String? = null

    /**
     * Kept so a retry that is still waiting can be removed from the handler before a new one is
     * posted or when the user unregisters.
     */
    private var pendingTokenRetryRunnable: Runnable? = null
    private var tokenRetryCount: Int = 0
    private var isInitialized: Boolean = false
    /**
     * Alias remembered so a retry can call registerWithAlias again after plain register.
     */
    private var lastRegisteredUserId: String? = null


    /**
     * Null or empty ids are ignored. The id is stored before the SDK call, so retries still use it
     * even if registerWithAlias throws here.
     */
    fun registerAfterLogin(userId: String?) {
        if (userId.isNullOrEmpty()) {
            Logger.warn(TAG, "registerAfterLogin skip: userId empty")
            return
        }
        lastRegisteredUserId = userId
        Logger.info(TAG, "registerAfterLogin userIdLen=${userId.length}")
        try {
            PhotonPushManager.getInstance().registerWithAlias(userId)
        } catch (t: Throwable) {
            Logger.error(TAG, "registerWithAlias failed: $t")
        }
    }


    fun register() {
        Logger.info(TAG, "register without alias")
        try {
            PhotonPushManager.getInstance().register()
        } catch (t: Throwable) {
            Logger.error(TAG, "register failed: $t")
        }
    }


    /**
     * The pending retry is cancelled first, so it cannot register again after the unregister. The
     * token is cleared last, so flushCachedPushToken has nothing left to deliver.
     */
    fun unregister() {
        Logger.info(TAG, "unregister")
        cancelPendingTokenRetry()
        tokenRetryCount = 0
        lastRegisteredUserId = null
        try {
            PhotonPushManager.getInstance().unRegister()
        } catch (t: Throwable) {
            Logger.error(TAG, "unRegister failed: $t")
        }
        myToken = null
    }


    /**
     * Schedules a retry only if there is no token yet. Then it sends any cached token again, so
     * the listener may receive the same token more than once.
     */
    fun onNetworkConnected() {
        Logger.info(TAG, "onNetworkConnected")
        retryTokenRegistrationIfNeeded(reason = "network_connected")
        flushCachedPushToken()
    }


    /**
     * The listener always hears about the result. Retry and flush happen only on grant, so a
     * denial leaves the retry state as it is.
     */
    fun onNotificationPermissionResult(granted: Boolean) {
        Logger.info(TAG, "onNotificationPermissionResult granted=$granted")
        mainHandler.post {
            listener?.onPushAuthorizationDidChange(granted)
        }
        if (granted) {
            retryTokenRegistrationIfNeeded(reason = "authorization_granted")
            flushCachedPushToken()
        }
    }


    /**
     * Read-only view of myToken, null until a successful onToken.
     */
    val cachedClientToken: String? get() = myToken


    /**
     * Null messages are ignored, and SDK errors are logged as warnings, not thrown.
     */
    fun reportPassThroughMessageClick(message: MoMessage?) {
        if (message == null) return
        try {
            PhotonPushManager.getInstance().onPassThroughMessageClickFromBusiness(message)
        } catch (t: Throwable) {
            Logger.warn(TAG, "reportPassThroughMessageClick failed: $t")
        }
    }


    fun reportPassThroughMessageShow(message: MoMessage?, shown: Boolean) {
        if (message == null) return
        try {
            PhotonPushManager.getInstance().onPassThroughMessageShowFromBusiness(message, shown)
        } catch (t: Throwable) {
            Logger.warn(TAG, "reportPassThroughMessageShow failed: $t")
        }
    }

    /**
     * Channels are created before the SDK starts. Each create call checks first and skips a
     * channel that already exists, so repeated init does not recreate them.
     */
    fun init(context: Application) {
        Logger.info(TAG, "init start appId=${AppTokenHolder.getToken()} serverType=SERVER_OVERSEA")
        PhotonPushManager.CHANNEL_MODE = true
        createMSGChannel(context)
        createDefaultChannel(context)
        createOtherChannel(context)
        PhotonPushManager.getInstance().init(context, AppTokenHolder.getToken(), object : PushMessageReceiver() {
            override fun onToken(result: Int, clientToken: String?, message: String?) {
                // Success needs both RESULT_OK and a non-empty token. Any other combination counts
                // as a failure and may schedule a retry.
                if (result == PushMessageReceiver.RESULT_OK && !clientToken.isNullOrEmpty()) {
                    Logger.info(TAG, "onToken success clientTokenLen=${clientToken.length}")
                    myToken = clientToken
                    tokenRetryCount = 0
                    cancelPendingTokenRetry()
                    notifyClientToken(clientToken)
                } else {
                    Logger.error(TAG, "onToken failed result=$result message=${describePushMessage(message)} clientTokenLen=${clientToken?.length ?: 0}")
                    myToken = null
                    scheduleTokenRetry(reason = "onToken_failed")
                }
            }

            // Every vendor-specific switch in this receiver returns false.
            override fun isHuaweiPushOpen(): Boolean {
                return false
            }

            override fun isMeizuPushOpen(): Boolean {
                return false
            }
            override fun isOppoPushOpen(): Boolean {
                return false
            }
            override fun isVivoPushOpen(): Boolean {
                return false
            }

            override fun isMiPushOpen(): Boolean {
                return false
            }

            override fun getServerType(): Int {
                return PhotonPushManager.SERVER_OVERSEA
            }

            override fun onCommand(type: Int, result: Int, message: String?) {
                if (result == PushMessageReceiver.RESULT_OK) {
                    Logger.info(TAG, "onCommand type=$type result=$result")
                } else {
                    Logger.error(TAG, "onCommand failed type=$type result=$result message=${describePushMessage(message)}")
                }
            }

            // A non-null notification is serialized and posted to the listener. The super
            // implementation decides the return value in both branches.
            override fun onNotificationMessageClicked(notify: MoNotify?): Boolean {
                return if (notify == null) {
                    super.onNotificationMessageClicked(notify)
                } else {
                    Logger.info(TAG, "onNotificationMessageClicked id=${notify.id} channelId=${notify.channelId}")
                    notifyPushNotification(moNotifyToJson(notify))
                    super.onNotificationMessageClicked(notify)
                }
            }

            // Fills in the default channel id when the notification has none, before super
            // displays it.
            override fun onNotificationShow(notify: MoNotify?): Boolean {
                if (TextUtils.isEmpty(notify?.channelId) && notify != null) {
                    notify.channelId = NOTIFICATION_CHANNEL_ID_DEFAULT
                }
                return super.onNotificationShow(notify)
            }

            // Observers are called directly on the thread that delivers this callback and may
            // receive null. The listener receives JSON through a post to the main looper.
            override fun onReceivePassThroughMessage(message: MoMessage?) {
                super.onReceivePassThroughMessage(message)
                Logger.info(TAG, "onReceivePassThroughMessage id=${message?.id} type=${message?.type}")
                notifyPushNotification(moMessageToJson(message))
                for (observer in observers) {
                    observer.onReceiveMessage(message)
                }
            }
        })
        // Set only after the SDK init call returns. Until then retryTokenRegistrationIfNeeded does
        // nothing.
        isInitialized = true
        Logger.info(TAG, "init complete")
    }

    fun flushCachedPushToken() {
        val token = myToken
        if (!token.isNullOrEmpty()) {
            Logger.info(TAG, "flushCachedPushToken length=${token.length}")
            notifyClientToken(token)
        } else {
            Logger.info(TAG, "flushCachedPushToken skip: no cached token")
        }
    }

    /**
     * The "{}" result for an intent with no data is exactly two characters long, so the check lets
     * through only intents that gave at least one field. The same main intent is returned, changed
     * in place.
     */
    fun handlerPushData(intent: Intent, mainIntent: Intent): Intent {
        val userInfoJson = intentToUserInfoJson(intent)
        if (userInfoJson.length > 2) {
            Logger.info(TAG, "handlerPushData userInfoLen=${userInfoJson.length}")
            mainIntent.putExtra(EXTRA_PUSH_USER_INFO, userInfoJson)
            notifyPushNotification(userInfoJson)
        }
        return mainIntent
    }


    /**
     * Bundle extras go in first and URI query parameters after them, so a query name that matches
     * an extra key overwrites it. Any failure returns "{}".
     */
    private fun intentToUserInfoJson(intent: Intent?): String {
        intent ?: return "{}"
        return try {
            val json = JSONObject()
            intent.extras?.let { putBundleIntoJson(it, json) }
            putUriQueryIntoJson(intent.data, json)
            json.toString()
        } catch (t: Throwable) {
            Logger.warn(TAG, "intentToUserInfoJson failed: $t")
            "{}"
        }
    }


    /**
     * Null values and empty keys are skipped. Float is widened to Double, and types not listed are
     * stored as their toString. A key that throws is logged and skipped, and the rest are still
     * copied.
     */
    private fun putBundleIntoJson(bundle: Bundle, json: JSONObject) {
        for (key in bundle.keySet()) {
            if (key.isNullOrEmpty()) continue
            try {
                val value = bundle.get(key) ?: continue
                when (value) {
                    is String -> json.put(key, value)
                    is Int -> json.put(key, value)
                    is Long -> json.put(key, value)
                    is Boolean -> json.put(key, value)
                    is Double -> json.put(key, value)
                    is Float -> json.put(key, value.toDouble())
                    else -> json.put(key, value.toString())
                }
            } catch (e: Exception) {
                Logger.warn(TAG, "putBundleIntoJson skip key=$key: $e")
            }
        }
    }


    /**
     * Adds "_deepLink" only when the URI has at least one query parameter. For example, a URI
     * whose query is a=1 adds "_deepLink" with the full URI plus a = "1". getQueryParameter
     * returns the first value of a repeated name.
     */
    private fun putUriQueryIntoJson(uri: Uri?, json: JSONObject) {
        uri ?: return
        try {
            val names = uri.queryParameterNames ?: return
            if (names.isEmpty()) return
            json.put("_deepLink", uri.toString())
            for (name in names) {
                uri.getQueryParameter(name)?.let { json.put(name, it) }
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "putUriQueryIntoJson failed: $e")
        }
    }

    /**
     * Needs init to have run and no token to be held. Scheduling then still obeys the attempt
     * limit.
     */
    private fun retryTokenRegistrationIfNeeded(reason: String) {
        if (!isInitialized) {
            Logger.warn(TAG, "retryTokenRegistration skip: not initialized reason=$reason")
            return
        }
        if (!myToken.isNullOrEmpty()) return
        scheduleTokenRetry(reason)
    }

    /**
     * Worked example: failures push tokenRetryCount from 0 to 1, 2 and 3, with delays of 2000,
     * 5000 and 10000 ms. A fourth call finds count 3 ≥ 3 and only logs. The counter goes back to 0
     * only on a successful onToken or on unregister.
     */
    private fun scheduleTokenRetry(reason: String) {
        if (tokenRetryCount >= MAX_TOKEN_RETRY) {
            Logger.error(TAG, "token retry exhausted reason=$reason count=$tokenRetryCount")
            return
        }
        // Only one retry waits at any time. A new schedule replaces the earlier one, and its delay
        // is based on the higher attempt number.
        cancelPendingTokenRetry()
        val attempt = ++tokenRetryCount
        val delayMs = TOKEN_RETRY_DELAYS_MS[attempt.coerceAtMost(TOKEN_RETRY_DELAYS_MS.size) - 1]
        Logger.info(TAG, "scheduleTokenRetry reason=$reason attempt=$attempt delayMs=$delayMs")
        // When it runs, the retry gives up if a token has arrived meanwhile. Otherwise it calls
        // plain register and then, if an alias was remembered, registerWithAlias. Each call has
        // its own try, so a failure in one does not skip the other.
        val runnable = Runnable {
            pendingTokenRetryRunnable = null
            if (!myToken.isNullOrEmpty()) return@Runnable
            Logger.info(TAG, "retry register reason=$reason attempt=$tokenRetryCount")
            try {
                PhotonPushManager.getInstance().register()
            } catch (t: Throwable) {
                Logger.error(TAG, "retry register failed: $t")
            }
            lastRegisteredUserId?.let { userId ->
                try {
                    PhotonPushManager.getInstance().registerWithAlias(userId)
                } catch (t: Throwable) {
                    Logger.error(TAG, "retry registerWithAlias failed: $t")
                }
            }
        }
        pendingTokenRetryRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    private fun cancelPendingTokenRetry() {
        pendingTokenRetryRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingTokenRetryRunnable = null
    }

    private fun describePushMessage(message: String?): String {
        return if (message.isNullOrEmpty()) "empty" else message
    }

    /**
     * Uses the SDK's own toJson when that gives a non-empty string. It falls back to building the
     * fields by hand when the result is empty or null or when toJson throws.
     */
    private fun moNotifyToJson(notify: MoNotify): String {
        return try {
            notify.toJson()?.takeIf { it.isNotEmpty() } ?: buildMoNotifyJson(notify).toString()
        } catch (t: Throwable) {
            Logger.warn(TAG, "moNotifyToJson fallback: $t")
            buildMoNotifyJson(notify).toString()
        }
    }

    /**
     * Null string fields become "" so the keys are always present. The map fields are added only
     * when non-empty.
     */
    private fun buildMoNotifyJson(notify: MoNotify): JSONObject {
        val json = JSONObject()
        json.put("id", notify.id ?: "")
        json.put("title", notify.title ?: "")
        json.put("desc", notify.desc ?: "")
        json.put("action", notify.action ?: "")
        json.put("channelId", notify.channelId ?: "")
        json.put("fromFcm", notify.fromFcm)
        putMapIntoJson("data", notify.data, json)
        putMapIntoJson("dataMap", notify.dataMap, json)
        return json
    }

    /**
     * Null or empty maps add nothing, so the key is absent rather than an empty object.
     */
    private fun putMapIntoJson(key: String, map: Map<String, String>?, json: JSONObject) {
        if (map.isNullOrEmpty()) return
        val nested = JSONObject()
        for ((mapKey, mapValue) in map) {
            nested.put(mapKey, mapValue)
        }
        json.put(key, nested)
    }

    /**
     * A null message gives "{}". If building the JSON throws, the result is an object holding only
     * "raw" with the message's toString.
     */
    private fun moMessageToJson(message: MoMessage?): String {
        message ?: return "{}"
        return try {
            val json = JSONObject()
            json.put("id", message.id ?: "")
            json.put("toPkg", message.toPkg ?: "")
            json.put("time", message.time)
            json.put("type", message.type)
            json.put("text", message.text ?: "")
            json.put("logType", message.logType)
            putMapIntoJson("data", message.data, json)
            json.toString()
        } catch (t: Throwable) {
            Logger.warn(TAG, "moMessageToJson fallback: $t")
            JSONObject().put("raw", message.toString()).toString()
        }
    }

    /**
     * After the post, the listener is called first and then observers. If no listener is set, the
     * token is dropped for observers as well.
     */
    private fun notifyClientToken(clientToken: String) {
        val token = clientToken.orDefault()
        if (token.isEmpty()) {
            Logger.warn(TAG, "notifyClientToken skip: empty token")
            return
        }
        mainHandler.post {
            Logger.info(TAG, "notifyClientToken length=${token.length}")
            val currentListener = listener
            if (currentListener == null) {
                Logger.warn(TAG, "notifyClientToken skip: listener null")
                return@post
            }
            currentListener.onPushDidRegisterWithToken(token)
            for (observer in observers) {
                observer.onReceiveToken(token)
            }
        }
    }

    /**
     * The JSON is sent on the main looper. With no listener set at run time, it is dropped.
     */
    private fun notifyPushNotification(json: String) {
        mainHandler.post {
            listener?.onPushDidReceiveNotification(json)
        }
    }

    /**
     * Channels exist only from Android O onward, so older versions return at once. An existing
     * channel is left unchanged, because its settings are not updated after creation here.
     */
    fun createDefaultChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NOTIFICATION_CHANNEL_ID_DEFAULT
        if (manager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(
                channelId,
                "Default",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Default notification channel for push messages"
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(true)
            // Android reads the pattern as off then on: wait 50 ms, then vibrate 100 ms.
            channel.vibrationPattern = longArrayOf(50, 100)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Low importance and no vibration, unlike the default and message channels.
     */
    fun createOtherChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NOTIFICATION_CHANNEL_ID_OTHERS
        if (manager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(
                channelId,
                "Other",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Low-priority channel for other notifications"
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(false)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * High importance, with the same light and vibration settings as the default channel.
     */
    fun createMSGChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NOTIFICATION_CHANNEL_ID_MSG
        if (manager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(
                channelId,
                "New messages",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "High-priority channel for new message notifications"
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(50, 100)
            manager.createNotificationChannel(channel)
        }

    }

    /**
     * onReceiveToken runs on the main looper and only when a listener is set. onReceiveMessage
     * runs on the SDK callback thread, and its message may be null.
     */
    public interface PushTokenObserver {
        fun onReceiveToken(token: String)
        fun onReceiveMessage(message: MoMessage?)
    }

}
