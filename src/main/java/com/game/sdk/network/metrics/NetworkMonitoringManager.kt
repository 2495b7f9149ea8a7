/*
 * Starts the metrics library once, tracks the current network type and queues raw JSON reports for
 * submission. setup must run first: it registers a default network callback, initialises
 * NetworkMetricsStatistics with a Config that takes resolveUid as a function reference, and
 * fetches config. Later setup calls only refetch. Until isSetup is true, fetchAppConfig,
 * innerHosts, mergeInnerHostsToDns and queued reports do nothing.
 */
package com.game.sdk.network.metrics

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import app.network.NetworkConfig
import com.game.sdk.biz.bean.UserDataHelper
import com.game.sdk.push.PushManager
import com.talvetra.android.network.metrics.Config
import com.talvetra.android.network.metrics.NetworkMetricsStatistics
import com.talvetra.mmutil.app.AppContext
import org.json.JSONObject
import java.util.concurrent.Executors

object NetworkMonitoringManager {

    private const val APP_ID = "YOUR_APP_ID"

    /**
     * A single thread keeps report work off the caller and handles records one at a time, in the
     * order they arrive.
     */
    private val reportExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "game-sdk-network-metrics-report")
    }

    /**
     * Volatile because setup writes it on the caller's thread while the report thread reads it.
     */
    @Volatile
    private var isSetup = false

    /**
     * Written from connectivity callbacks and read on the report thread; it stays -1 until the
     * first update.
     */
    @Volatile
    private var currentNetType: Int = -1

    private fun startNetworkMonitor(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Reads the type once up front, so reports made before any callback still carry a value.
        updateNetType(cm)
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateNetType(cm)
                PushManager.onNetworkConnected()
            }

            override fun onLost(network: Network) {
                updateNetType(cm)
            }
        })
    }

    private fun updateNetType(cm: ConnectivityManager) {
        currentNetType = resolveNetType(cm)
    }

    // 0 = no connection, 1 = wifi, 4 = cellular, -1 = unknown
    private fun resolveNetType(cm: ConnectivityManager): Int {
        // No active network gives 0 and missing capabilities give -1. A network without the
        // internet capability also counts as no connection.
        val net = cm.activeNetwork ?: return 0
        val caps = cm.getNetworkCapabilities(net) ?: return -1
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return 0
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 4
            else -> -1
        }
    }

    private fun resolveAppVersion(context: Context): String {
        return try {
            val pm = context.packageManager
            val name = context.packageName
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(name, 0)
            }
            info.versionName ?: "0"
        } catch (_: Exception) {
            "0"
        }
    }

    /**
     * Prefers the logged-in user id. With none, it uses a device id when an app context exists,
     * and an empty string otherwise.
     */
    internal fun resolveUid(): String {
        val uid = UserDataHelper.userId
        if (uid.isNotEmpty()) {
            return uid
        }
        val context = AppContext.sContext
        return if (context == null) {
            ""
        } else {
            NetworkConfig.getOrCreateDeviceId()
        }
    }

    fun setup(isDebug: Boolean) {
        val app = (AppContext.sContext?.applicationContext as? Application) ?: return
        if (isSetup) {
            NetworkMetricsSdkAdapter.fetchAppConfig()
            return
        }
        startNetworkMonitor(app)
        NetworkMetricsStatistics.init(
            app,
            Config(
                APP_ID,
                resolveAppVersion(app),
                ::resolveUid,
                null,
                null,
                null
            )
        )
        NetworkMetricsStatistics.fetch()
        isSetup = true
    }

    fun fetchAppConfig(appId: String? = null) {
        if (!isSetup) return
        NetworkMetricsSdkAdapter.fetchAppConfig()
        if (!appId.isNullOrBlank()) {
            mergeInnerHostsToDns(appId)
        }
    }

    fun innerHosts(): List<String> {
        if (!isSetup) return emptyList()
        return NetworkMetricsSdkAdapter.innerHosts()
    }

    fun mergeInnerHostsToDns(appId: String) {
        if (!isSetup || appId.isBlank()) return
        NetworkMetricsDnsHelper.mergeInnerHosts(appId)
    }

    fun report(json: String) {
        if (json.isBlank()) return
        reportExecutor.execute {
            // Checked when the task runs, not when it is queued, so an early report is still
            // dropped if setup has not finished.
            if (!isSetup) return@execute
            // Malformed JSON, or a record that maps to null, is dropped without a trace.
            val mapped = try {
                NetworkMetricsModelMapper.map(JSONObject(json))
            } catch (_: Exception) {
                null
            } ?: return@execute
            // The tracked type is used only when the record carried no net field of its own.
            if (!mapped.submitParams.containsKey("extra_net")) {
                mapped.submitParams["extra_net"] = currentNetType.toString()
            }
            try {
                NetworkMetricsSdkAdapter.submit(mapped)
            } catch (_: Exception) {
            }
        }
    }
}
