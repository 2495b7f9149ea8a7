/*
 * Exposes one coroutine dispatcher for each named pool, taken from the matching Executors info
 * object, plus the Android main dispatcher.
 */
package com.talvetra.mmutil.task

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object MMDispatchers {

    /**
     * Each getter reads Executors again on every access instead of storing the dispatcher.
     */
    val user: CoroutineDispatcher
        get() = Executors.userExecutorInfo.dispatcher

    val inner: CoroutineDispatcher
        get() = Executors.innerExecutorInfo.dispatcher

    val local: CoroutineDispatcher
        get() = Executors.localExecutorInfo.dispatcher

    val message: CoroutineDispatcher
        get() = Executors.messageExecutorInfo.dispatcher

    val statistics: CoroutineDispatcher
        get() = Executors.statisticsExecutorInfo.dispatcher

    val isolated: CoroutineDispatcher
        get() = Executors.isolatedExecutorInfo.dispatcher

    /**
     * Unlike the pool getters, Main is resolved once on first use and then reused.
     */
    val Main: CoroutineDispatcher by lazy { Dispatchers.Main }
}
