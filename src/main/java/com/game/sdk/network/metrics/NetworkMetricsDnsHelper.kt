/*
 * Adds the inner hosts from NetworkMonitoringManager to the white host list of a DNSManager
 * instance for an app id, and does that work on the main thread. mergeInnerHosts ignores a blank
 * id and passes the work to runOnMainThread. runOnMainThread runs the block inline when already on
 * the main looper, and otherwise posts it to mainHandler. The manager is fetched, or built with a
 * MetricsDnsConfig if fetching throws, and any failure quietly ends the merge.
 */
package com.game.sdk.network.metrics

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talvetra.welrenix.DNSManager
import com.talvetra.welrenix.IMDDNSConfig
import com.talvetra.mmutil.app.AppContext

object NetworkMetricsDnsHelper {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Config passed to DNSManager.init: only the app id varies, and every other getter returns a
     * fixed value.
     */
    class MetricsDnsConfig(private val appId: String) : IMDDNSConfig() {

        override fun getUid(): String = ""

        override fun getAppId(): String = appId

        override fun getVersion(): String = "1"

        override fun getLat(): String = "0"

        override fun getLng(): String = "0"

        override fun getNetworkType(): String = "wifi"

        override fun isNetworkAvailable(): Boolean = true

        override fun getDefaultLocalDNSConfigs(): String = ""

        override fun getUserAgent(): String = "YOUR_APP_ID"

        override fun getPreHosts(): String = ""
    }

    /**
     * A throw from getInstance is taken to mean there is no instance yet, so init is tried next.
     * The method returns false only when init throws too.
     */
    private fun ensureDnsInitializedOnMainThread(context: Context, appId: String): Boolean {
        try {
            DNSManager.getInstance(appId)
            return true
        } catch (_: Throwable) {
        }
        try {
            val dnsConfig = MetricsDnsConfig(appId)
            DNSManager.init(context, dnsConfig, appId)
            return true
        } catch (_: Throwable) {
            return false
        }
    }

    private fun mergeInnerHostsOnMainThread(appId: String) {
        // Returns early when no app context has been set yet.
        val context = AppContext.sContext?.applicationContext ?: return
        if (!ensureDnsInitializedOnMainThread(context, appId)) {
            return
        }
        val hosts = NetworkMonitoringManager.innerHosts()
        if (hosts.isEmpty()) {
            return
        }
        try {
            DNSManager.getInstance(appId).addWhiteHostList(hosts.toSet())
        } catch (_: Throwable) {
        }
    }

    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    fun mergeInnerHosts(appId: String) {
        if (appId.isBlank()) {
            return
        }
        runOnMainThread {
            mergeInnerHostsOnMainThread(appId)
        }
    }
}
