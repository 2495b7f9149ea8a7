/*
 * Enriches a mapped report and hands it to NetworkMetricsStatistics under the strategy held by
 * StrategyFetcher. submit drops the report when the url has no host, when the strategy is
 * disabled, or when the host matches no type. Otherwise it adds type and os_ver, parses t_all and
 * classifies the call as a success or a failure.
 */
package com.game.sdk.network.metrics

import android.net.Uri
import android.os.Build
import com.talvetra.android.network.metrics.NetworkMetricsStatistics
import com.talvetra.android.network.metrics.Strategy
import com.talvetra.android.network.metrics.StrategyFetcher

object NetworkMetricsSdkAdapter {

    /**
     * Success needs no err_code, a code that is neither empty nor "0", and t_all at most
     * errorMaxTime. For example, code 200 with t_all 1500 and errorMaxTime 1000 is a failure.
     */
    private fun isBusinessSuccess(
        params: Map<String, String>,
        tAll: Long,
        errorMaxTime: Int,
    ): Boolean {
        val errCode = params["err_code"].orEmpty()
        val code = params["code"].orEmpty()
        if (errCode.isNotEmpty()) return false
        if (code.isEmpty() || code == "0") return false
        return tAll <= errorMaxTime
    }

    private fun resolveHostType(strategy: Strategy, host: String): String? {
        val hostTypePair = strategy.isMatch(host)
        if (!hostTypePair.first) return null
        return hostTypePair.second.takeIf { it.isNotBlank() }
    }

    fun fetchAppConfig() {
        NetworkMetricsStatistics.fetch()
    }

    fun innerHosts(): List<String> = NetworkMetricsStatistics.innerHost()

    fun submit(mapped: NetworkMetricsModelMapper.MappedReport) {
        val params = mapped.submitParams
        val url = params["url"] ?: return
        val host = Uri.parse(url).host?.takeIf { it.isNotBlank() } ?: return
        val strategy = StrategyFetcher.strategy.get()
        if (!strategy.enabled) return

        val hostType = resolveHostType(strategy, host) ?: return

        params["type"] = hostType
        params["os_ver"] = Build.VERSION.RELEASE

        // A missing or non-numeric t_all counts as 0.
        val tAll = params["t_all"].orEmpty().toLongOrNull() ?: 0L
        val isSuccess = isBusinessSuccess(params, tAll, strategy.errorMaxTime)
        NetworkMetricsStatistics.submit(isSuccess, tAll, params)
    }
}
