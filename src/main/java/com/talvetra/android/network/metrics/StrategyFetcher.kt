/*
 * Loads a sampling Strategy in the background and uses it to decide which request metrics to
 * upload. fetch requests fresh strategy JSON, swaps it into the shared strategy reference and
 * persists it. submit reads the current snapshot, samples the outcome, and uploads through
 * doGetUntilSuccess.
 */
package com.talvetra.android.network.metrics

import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object StrategyFetcher {

    /**
     * Replaced whole rather than mutated, so each get() yields one consistent snapshot for a whole
     * fetch or submit.
     */
    val strategy: AtomicReference<Strategy> = AtomicReference(Strategy())

    fun fetch() {
        GlobalScope.launch(Dispatchers.IO) {
            safeInvoke {
                NetworkMetricsStatistics.apiSelector { api, config ->
                    val strategyRef = strategy.get()
                    // A null result leaves the current strategy and the stored copy unchanged.
                    val strategyJson = doGetUntilSuccess(api, strategyRef, { strategyRef.fetchApi() }, config.toMap())
                    if (null != strategyJson) {
                        strategy.set(Strategy(strategyJson))
                        NetworkMetricsStatistics.app?.let {
                            SharedPreferencesUtil.saveString(it, "MMNetworkMetrics4Android_STRATEGY", strategyJson)
                        }
                    }
                }
            }
        }
    }

    internal fun randomChance(percentage: Int): Boolean {
        if (percentage < 0 || percentage > 100) {
            throw IllegalArgumentException("Percentage must be between 0 and 100")
        }
        // nextDouble returns values in [0, 100), so 100 always passes; with 30, values up to 30.0
        // pass, about a 30% chance.
        val randValue = Random(System.currentTimeMillis()).nextDouble(0.0, 100.0)
        return randValue <= percentage
    }

    fun submit(success: Boolean, totalTimeMillis: Long, map: MutableMap<String, String>) {
        GlobalScope.launch(Dispatchers.IO) {
            safeInvoke {
                val strategyRef = strategy.get()
                // When disabled, nothing is sampled or sent.
                if (!strategyRef.enabled) return@safeInvoke
                NetworkMetricsStatistics.apiSelector { api, config ->
                    try {
                        // This adds the config entries into the caller's map, overwriting matching
                        // keys.
                        map.putAll(config.toMap())
                        // Fast successes are sampled at successRate. Failures, and successes
                        // slower than errorMaxTime, are sampled at errorRate. A fast success that
                        // loses its draw is not retried under errorRate.
                        when {
                            success && totalTimeMillis <= strategyRef.errorMaxTime -> {
                                if (randomChance(strategyRef.successRate)) {
                                    doGetUntilSuccess(api, strategyRef, { strategyRef.uploadApi() }, map)
                                }
                            }
                            randomChance(strategyRef.errorRate) -> {
                                doGetUntilSuccess(api, strategyRef, { strategyRef.uploadApi() }, map)
                            }
                        }
                    } catch (e: Exception) {
                        NetworkMetricsStatistics.logger?.e(e)
                    }
                }
            }
        }
    }

    /**
     * api.doGet()返回null或抛出异常时，重试
     */
    internal fun doGetUntilSuccess(
        api: IApi,
        strategy: Strategy,
        url: () -> String,
        map: Map<String, String>
    ): String? {
        // Allows one attempt per configured domain; with no domains, nothing is requested and null
        // is returned.
        var retryCount = strategy.configDomains.size
        var success = false
        var response: String? = null
        while (!success && retryCount > 0) {
            try {
                // url() is re-evaluated on every attempt.
                response = api.doGet(url(), map)
                if (null != response) {
                    success = true
                }
            } catch (e: Exception) {
                NetworkMetricsStatistics.logger?.e(e)
                strategy.errorIncrease()
            } finally {
                // In finally, so a null response also uses up an attempt, without calling
                // errorIncrease.
                retryCount--
            }
        }
        return response
    }
}
