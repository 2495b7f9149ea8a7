/*
 * Holds executor lookup, lifecycle shutdown hooks and a coroutine error helper. getRealExecutor
 * maps a type code to a ThreadUtils pool, or maps -1 to a lazily built isolated pool;
 * ExecutorDelegate depends on it.
 */
package com.talvetra.mmutil.task

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Built only on first access, so no isolated threads exist until a caller asks for type -1.
 */
private val ISOLATED_EXECUTOR: ScheduledExecutorService by lazy {
    MomoThreadPoolExecutor("MMEIsolate",
        0,
        2,
        10,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        IsolatedThreadFactory(),
        RejectedExecutionHandler { r, executor ->
            // rejected tasks are dropped
        }
    ).apply {
        // Lets even core threads end when idle, so an unused pool holds no threads.
        allowCoreThreadTimeOut(true)
    }
}

@Suppress("UNCHECKED_CAST")
internal fun getRealExecutor(executorType:Int): ScheduledExecutorService {
    // Any code other than -1 goes to ThreadUtils and is cast; if that pool is not a
    // ScheduledExecutorService, the cast throws ClassCastException.
    return if (executorType != -1) {
        ThreadUtils._getExecutor(executorType) as ScheduledExecutorService
    } else {
        ISOLATED_EXECUTOR
    }
}

/**
 * 需要清理时关闭对应的线程池
 */
fun whenNeedClean() {
    ThreadUtils.shutDown(ThreadUtils.TYPE_INNER)
}

/**
 * 账号切换时关闭所有线程
 */
fun whenSwitchAccount(){
    ThreadUtils.shutDownAll()
}

fun newJob(): Job = Job()

/**
 * Runs block on the main thread only when the Deferred ends with a cause. Normal completion passes
 * a null cause, so nothing runs.
 */
inline fun<T> Deferred<T>.onError(crossinline block: suspend (error: Throwable) -> Unit): Deferred<T> {
    this.invokeOnCompletion { cause: Throwable? ->
        val finalCause = when {
            // A CancellationException on a Deferred not marked cancelled is replaced by its own
            // cause; in every other case the cause is used as is.
            this.isCancelled || cause !is CancellationException -> cause
            else -> cause.cause
        }
        finalCause?.run {
            // GlobalScope means the callback is not tied to the caller's lifecycle.
            GlobalScope.launch(Dispatchers.Main) {
                block(finalCause)
            }
        }
    }
    // Returns the same Deferred so calls can be chained.
    return this
}
