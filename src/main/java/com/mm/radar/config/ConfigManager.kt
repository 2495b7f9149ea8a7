/*
 * Keeps a sampling switch for each report type and the tuning thresholds, stored as two JSON blobs
 * in SharedPreferences. init loads the stored local switches and server config, then merges the
 * caller's strategy into localStrategy. fetchServerConfig later pulls a fresh server config,
 * re-rolls each switch against its server rate, rebuilds serverStrategy and saves the result. For
 * each key, the local JSON holds the open flag, the rate it was rolled from and when it was
 * rolled, so a switch changes only on a new date or a new rate.
 */
package com.mm.radar.config

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.mm.radar.ApmConfigs
import com.mm.radar.ApmGlobals
import com.mm.radar.ApmStrategy
import com.mm.radar.api.RadarAPI
import com.mm.radar.util.RadarDateUtil
import com.mm.radar.util.RadarDebugger
import com.mm.radar.util.RadarThreadUtil
import com.mm.radar.util.RadarUtil
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random
import org.json.JSONException
import org.json.JSONObject

object ConfigManager {
    /**
     * Read and written by init and by the delayed fetch task. It stays null until init runs, and
     * every method that uses !! on it needs init first.
     */
    @Volatile
    private var mLocalConfigJson: JSONObject? = null

    /**
     * Resolved when the object is first touched, so ApmGlobals.apmGlobals must be set before any
     * use of ConfigManager.
     */
    private val preferences: SharedPreferences = ApmGlobals.apmGlobals!!
        .context.getSharedPreferences("radar_perform_sp", Context.MODE_PRIVATE)

    /**
     * True only when no parseable local config was stored. It gates the fetch in init and the
     * callback in fetchServerConfig.
     */
    private var mIsNewUser: Boolean = false

    var serverStrategy: ApmStrategy? = null
        private set
    var localStrategy: ApmStrategy? = null
        private set

    /**
     * On a first call with no stored local config, this creates an empty one and returns before
     * loading the server config or fetching. A stored config instead replaces localStrategy with
     * the caller's strategy plus the stored switches.
     */
    fun init(strategy: ApmStrategy) {
        RadarDebugger.setPrintDebugLog(strategy.debugLog)
        val local = localStrategy
        localStrategy = if (local == null) strategy else local.plus(strategy)
        if (mLocalConfigJson == null) {
            mLocalConfigJson = preferences.getString(KEY_LOCAL_CONFIG, null)?.let { newJsonSafe(it) }
            if (mLocalConfigJson == null) {
                mIsNewUser = true
                mLocalConfigJson = JSONObject()
                return
            }
            localStrategy = strategy.plus(newApmStrategy())
        }
        if (mServerConfig == null) {
            mServerConfig = preferences.getString(KEY_SERVER_CONFIG, null)?.let { newJsonSafe(it) }
            initConfigs()
        }
        if (mIsNewUser && !strategy.allClose()) {
            fetchServerConfig()
        }
    }

    fun getOpenTypes(): Array<Int>? {
        return localStrategy?.openTypes()
    }

    private var mServerConfig: JSONObject? = null
    var apmConfigs: ApmConfigs = ApmConfigs()

    internal fun saveLocalConfig() {
        if (mLocalConfigJson == null) return
        preferences.edit().putString(KEY_LOCAL_CONFIG, mLocalConfigJson.toString()).apply()
    }

    /**
     * A key that was never rolled reads as closed, because optBoolean defaults to false.
     */
    internal fun newApmStrategy(): ApmStrategy {
        // ANR, lag, page speed, memory leak and memory alert switches come from the local config
        return ApmStrategy(
            isOpen(KEY_ANR),
            isOpen(KEY_LAG),
            isOpen(KEY_PAGE_TIME),
            isOpen(KEY_MEMORY_LEAK),
            isOpen(KEY_MEMORY_ALERT),
            false,
            false,
            false,
            false
        )
    }

    /**
     * Runs after a 10-second delay. A null response changes nothing, and any throwable is only
     * logged. mServerConfig is set first because initConfigs and tryUpdateConfig read it, and
     * serverStrategy is built only after all five switches are re-rolled.
     */
    fun fetchServerConfig(newUserCallback: Runnable? = null) {
        RadarThreadUtil.runDelay({
            try {
                RadarDebugger.d("fetch server config")
                val config = RadarAPI.getServerConfig()
                if (config == null) {
                    RadarDebugger.d("fetch server config error")
                    return@runDelay
                }
                mServerConfig = config
                initConfigs()
                preferences.edit().putString(KEY_SERVER_CONFIG, config.toString()).apply()
                tryUpdateConfig(KEY_MEMORY_LEAK, config)
                tryUpdateConfig(KEY_MEMORY_ALERT, config)

                tryUpdateConfig(KEY_LAG, config)
                tryUpdateConfig(KEY_ANR, config)
                tryUpdateConfig(KEY_PAGE_TIME, config)
                serverStrategy = newApmStrategy()
                if (localStrategy != null)
                    localStrategy = localStrategy!!.plus(serverStrategy!!)
                else
                    localStrategy = serverStrategy
                saveLocalConfig()
                // The callback is posted to the main looper, and only for a first-run user.
                if (newUserCallback != null && mIsNewUser) {
                    Handler(Looper.getMainLooper()).post(newUserCallback)
                }
            } catch (e: Throwable) {
                RadarDebugger.printErrStackTrace(e)
            }
        }, 10L, TimeUnit.SECONDS)
    }

    /**
     * With no server config this returns 0.0 rather than defValue, which closes any switch rolled
     * from it; otherwise the rate is clamped to 0..1.
     */
    private fun readSwitchValue(key: String, defValue: Double): Double {
        if (mServerConfig == null) return 0.0
        val v = mServerConfig!!.optDouble(key, defValue)
        return inRange(v, 0.0, 1.0)
    }

    private fun readSwitchValue(key: String, defValue: Long): Long {
        return if (mServerConfig == null) 0L else max(0L, mServerConfig!!.optLong(key, defValue))
    }

    /**
     * Opens with a chance of percent, using as many steps as the decimal has digits: 0.25 gives 2
     * digits, so m = 100, and it opens when Random.nextInt(100) < 25.
     */
    private fun isOpen(percent: Double): Boolean {
        if (percent <= 0.0) return false
        if (percent >= 1.0) return true
        val decimalPlaces = (percent.toString().length - percent.toString().indexOf('.') - 1)
        val m = 10.0.pow(decimalPlaces.toDouble()).toInt()
        val random = Random.nextInt(m)
        return random < (percent * m).toInt()
    }

    private fun isOpen(key: String): Boolean {
        return mLocalConfigJson!!.optBoolean("${key}_is_open")
    }

    /**
     * Re-rolls only if the server config has the key and either the last roll fell on another date
     * or the stored rate differs. For example, a stored rate of 0.5 today with a server rate of
     * 0.5 keeps the flag, while a server rate of 0.2 re-rolls it.
     */
    internal fun tryUpdateConfig(key: String, serverConfigJson: JSONObject?) {
        RadarDebugger.d("try update config, local config: %s", mLocalConfigJson.toString())
        val open = mLocalConfigJson!!.optBoolean("${key}_is_open")
        if (serverConfigJson == null || !serverConfigJson.has(key)) {
            return
        }
        val pre = mLocalConfigJson!!.optLong("${key}$KEY_PRE_TIME_MILLIS", 0)
        val now = System.currentTimeMillis()
        val serverRate = readSwitchValue(key, 0.0)
        val isSameDate = RadarDateUtil.isSameDate(now, pre)
        val localRate = mLocalConfigJson!!.optDouble("${key}_rate")
        RadarDebugger.d("key: %s, serverRate: %f, localRate: %f", key, serverRate, localRate)
        // The has check is needed because optDouble gives NaN for a missing rate.
        val isSameRate = mLocalConfigJson!!.has("${key}_rate") && RadarUtil.equal(localRate, serverRate)

        RadarDebugger.d("$key isSameDate: $isSameDate isSameRate: $isSameRate")
        if (!isSameDate || !isSameRate) {
            val newOpen = isOpen(serverRate)
            try {
                RadarDebugger.d("update config for: $key, from $open to: $newOpen")
                mLocalConfigJson!!.put("${key}_is_open", newOpen)
                mLocalConfigJson!!.put("${key}$KEY_PRE_TIME_MILLIS", now)
                mLocalConfigJson!!.put("${key}_rate", serverRate)
            } catch (e: JSONException) {
                RadarDebugger.printErrStackTrace(e)
            }
        }
    }

    internal fun initConfigs() {
        if (mServerConfig == null)
            return
        // Below Android O the Java default is 0.60 and the native default 0.40; from O on they
        // swap. Values are clamped to 0..1 and then to 0.4..0.9, so 0.95 becomes 0.9 and 0.2
        // becomes 0.4.
        val memJava =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) readSwitchValue(
                "memMaxRatioJava_L",
                0.60
            )
            else
                readSwitchValue("memMaxRatioJava_H", 0.40)

        apmConfigs.javaMemoryMaxRatio = inRange(memJava, 0.4, 0.9)

        val memNative =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) readSwitchValue(
                "memMaxRatioNative_L",
                0.40
            )
            else
                readSwitchValue("memMaxRatioNative_H", 0.60)

        apmConfigs.nativeMemoryMaxRatio = inRange(memNative, 0.4, 0.9)
        // Server values below 240 or 200 are raised to those floors, and a missing key yields the
        // floor.
        apmConfigs.lagTimeMillis = max(240L, readSwitchValue("lag", 240L))
        apmConfigs.pageTimeMillis = max(200L, readSwitchValue("activity", 200L))
    }

}
