@file:JvmName("NetworkMetricsStatisticsKt")

package com.talvetra.android.network.metrics

internal fun Config?.toMap(): Map<String, String> {
    // A null config, or any failure building the map, yields only the os entry.
    return this?.runCatching { mutableMapOf("app" to app, "ver" to version, "os" to "Android", "uid" to uid()) }
        ?.getOrNull() ?: mutableMapOf("os" to "Android")
}

internal fun safeInvoke(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        NetworkMetricsStatistics.logger?.e(e)
    }
}
