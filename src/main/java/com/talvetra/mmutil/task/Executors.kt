package com.talvetra.mmutil.task

import com.talvetra.framework.rxjava.executor.ThreadExecutor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The app's named pools, each offered as a coroutine dispatcher and as an Rx ThreadExecutor. The
 * pool is looked up on every use, so a pool that was shut down is replaced.
 */
object Executors {

    class ExecutorInfo(type: Int) {
        private val executor by ExecutorDelegate(type)

        val dispatcher: CoroutineDispatcher
            get() = executor.asCoroutineDispatcher()

        val threadExecutor: ThreadExecutor = object : ThreadExecutor {
            override fun execute(command: Runnable) = executor.execute(command)
        }
    }

    val userExecutorInfo = ExecutorInfo(ThreadUtils.TYPE_USER)
    val innerExecutorInfo = ExecutorInfo(ThreadUtils.TYPE_INNER)
    val localExecutorInfo = ExecutorInfo(ThreadUtils.TYPE_LOCAL)
    val messageExecutorInfo = ExecutorInfo(ThreadUtils.TYPE_MESSAGE)
    val statisticsExecutorInfo = ExecutorInfo(ThreadUtils.TYPE_STATISTICS)
    val isolatedExecutorInfo = ExecutorInfo(-1)
}
