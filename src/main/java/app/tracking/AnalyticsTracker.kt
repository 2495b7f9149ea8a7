/*
 * Sends page-view, view, page-duration and click events to the auto-tracker SDK; each wrapper only
 * passes its own event type code to trackEvent. trackEvent first adds common fields to the
 * caller's map, then copies the map into a JSONObject and hands it to the SDK. Any exception there
 * is logged and swallowed. The object also fetches a device uid and starts device-info collection
 * through MDevice, logging returned values only through describeLength.
 */
package app.tracking

import app.defaults.BrandRedactor
import app.defaults.Logger
import com.game.sdk.biz.bean.UserDataHelper
import com.game.sdk.network.utils.CommonParamUtils
import com.game.sdk.network.utils.DeviceInfoUtil
import com.talvetra.autotracker.android.sdk.MomoAutoTrackerAPI
import com.talvetra.hdata.android.MDevice
import com.talvetra.utils.tools.TraceCallBack
import org.json.JSONObject

object AnalyticsTracker {

    const val TAG = "Track"

    // ==================== PV / MV / PD / MC ====================

    fun trackPageView(pageName: String, params: HashMap<String, String>?) {
        trackEvent(pageName, "PV", params)
    }

    fun trackView(pageName: String, params: HashMap<String, String>?) {
        trackEvent(pageName, "MV", params)
    }

    fun trackPageDuration(pageName: String, params: HashMap<String, String>?) {
        trackEvent(pageName, "PD", params)
    }

    fun trackClick(pageName: String, params: HashMap<String, String>?) {
        trackEvent(pageName, "MC", params)
    }

    /**
     * The caller's map is changed in place, so reusing a map carries the added fields forward.
     * Null params send an empty JSON object with no common fields. pageName is passed to the SDK
     * twice.
     */
    fun trackEvent(pageName: String?, eventType: String?, params: HashMap<String, String>?) {
        try {
            addCommonParams(params)
            val json = JSONObject()
            params?.let { map ->
                map.entries.forEach {
                    json.put(it.key, it.value)
                }
            }
            MomoAutoTrackerAPI.sharedInstance().trackAppEventPointWithEventType(pageName, pageName, eventType, json)
        } catch (e: Exception) {
            Logger.error(TAG, "trackEvent failed: type=$eventType page=$pageName",)
        }
    }

    // ==================== Common Params ====================

    fun addCommonParams(params: HashMap<String, String>?) {
        // The timestamp, device_id and app_build keys are always overwritten. user_id is written
        // only when the stored id is non-empty, so an older user_id already in the map stays.
        params?.let { map ->
            val userId = UserDataHelper.userId.takeIf { it.isNotEmpty() }
            userId?.let { map["user_id"] = it }
            map["timestamp"] = System.currentTimeMillis().toString()
            map["device_id"] = DeviceInfoUtil.getDeviceId()
            map["app_build"] = CommonParamUtils.getUserAgent()
        }
    }

    // ==================== Device Info ====================

    fun fetchDeviceUid(accountId: String): String {
        // The result is whatever the callback stored before getMMuidV3 returns. If the callback
        // completes later, or reports an error, the empty string is returned.
        var deviceUid = ""
        MDevice.getMMuidV3(accountId, object : MDevice.MmuidCallBack {
            override fun onMMUIDGetComplete(result: String) {
                Logger.info(TAG, "deviceUid ${BrandRedactor.INSTANCE.describeLength(result)}")
                deviceUid = result
            }

            override fun onMMUIDGetError(t: Throwable) {
                Logger.error(TAG, "requestDeviceUid failed")
            }
        })
        return deviceUid
    }

    fun collectDeviceInfo(source: String, accountId: String) {
        val sessionId = CommonParamUtils.getSessionId()
        // A null channel falls back to "1".
        val channel = CommonParamUtils.getGapsChannel() ?: "1"
        val userAgent = CommonParamUtils.getUserAgent()

        MDevice.collect(source, accountId, sessionId, channel, userAgent, "SampleApp", object : TraceCallBack {
            override fun onTraceCallBack(tag: String, data: String) {
                Logger.info(TAG, "collectDeviceInfo ${BrandRedactor.INSTANCE.describeLength(tag)} ${BrandRedactor.INSTANCE.describeLength(data)}")
            }
        })
    }
}
