/*
 * Process-wide entry point for network metrics. init stores the application and config, installs a
 * fresh Strategy and starts a fetch; updateHost rewrites the config host and the strategy domains;
 * apiSelector hands a block the chosen IApi and config. Failures in these three go to the optional
 * logger.
 */
package com.talvetra.android.network.metrics

import android.app.Application
import android.net.Uri

object NetworkMetricsStatistics {

    val TAG = NetworkMetricsStatistics::class.simpleName

    val defaultApi = Api()

    internal var app: Application? = null

    internal var config: Config? = null

    var logger: ILogger? = null


    // Configured domains reduced to their host names; entries given as URLs keep only the host part.
    fun innerHost(): List<String> {
        return StrategyFetcher.strategy.get().configDomains
            .map { host ->
                runCatching {
                    if (host.startsWith("http://") || host.startsWith("https://")) Uri.parse(host).host else host
                }.getOrNull().orEmpty()
            }
            .filter { it.isNotBlank() }
    }

    fun init(app: Application, config: Config) {
        safeInvoke {
            this.config = config
            this.app = app
            val strategy = Strategy()
            StrategyFetcher.strategy.set(strategy)
            StrategyFetcher.fetch()
        }
    }

    fun submit(success: Boolean, totalTimeMillis: Long, map: MutableMap<String, String>) {
        StrategyFetcher.submit(success, totalTimeMillis, map)
    }

    fun fetch() {
        StrategyFetcher.fetch()
    }

    fun updateHost(hosts: Set<String>) {
        if (hosts.isEmpty()) return
        safeInvoke {
            // The first host in the set's iteration order becomes the config host; with no config
            // yet, config stays null.
            config = config?.copy(host = hosts.firstOrNull())
            StrategyFetcher.strategy.get().replaceConfigDomains(hosts)
        }
    }

    internal fun apiSelector(block: (IApi, Config?) -> Unit) {
        safeInvoke {
            val config = config
            val api = config?.submitAlternative ?: defaultApi
            // Errors thrown by the block, Throwable included, are logged and not rethrown.
            runCatching { block(api, config) }.exceptionOrNull()?.let { logger?.e(it) }
        }
    }

    interface ILogger {
        fun i(msg: String)
        fun e(throwable: Throwable)
    }
}

internal fun Config?.toMap(): Map<String, String> {
    // A null config, or any failure while building the map, leaves only the os entry.
    return this?.runCatching { mutableMapOf("app" to app, "ver" to version, "os" to "Android", "uid" to uid()) }
        ?.getOrNull() ?: mutableMapOf("os" to "Android")
}

/**
 * Catches only Exception subclasses, so Errors still propagate; with no logger set, the exception
 * is dropped.
 */
internal fun safeInvoke(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        NetworkMetricsStatistics.logger?.e(e)
    }
}
