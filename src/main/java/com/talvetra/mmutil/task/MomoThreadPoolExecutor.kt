package com.talvetra.mmutil.task

import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.Delayed
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A named pool that also schedules: delayed and periodic work waits on one shared timer thread and
 * is then handed to this pool, so it runs on this pool's threads.
 */
class MomoThreadPoolExecutor(
    val name: String,
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory,
    handler: RejectedExecutionHandler,
    /** The pool that takes this one's place once it is shut down, for delayed tasks still waiting. */
    private val replacement: (() -> Executor)? = null
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler),
    ScheduledExecutorService {

    override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        schedule(Executors.callable(command), delay, unit)

    override fun <V> schedule(callable: Callable<V>, delay: Long, unit: TimeUnit): ScheduledFuture<V> {
        val task = FutureTask(callable)
        return HandOffFuture(task, TIMER.schedule({
            try {
                execute(task)
            } catch (e: RejectedExecutionException) {
                // shut down meanwhile (whenNeedClean, whenSwitchAccount): the replacement runs the task
                (replacement ?: throw e)().execute(task)
            }
        }, delay, unit))
    }

    override fun scheduleAtFixedRate(command: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): ScheduledFuture<*> =
        TIMER.scheduleAtFixedRate({ execute(command) }, initialDelay, period, unit)

    override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        TIMER.scheduleWithFixedDelay({ execute(command) }, initialDelay, delay, unit)

    private class HandOffFuture<V>(private val task: FutureTask<V>, private val timer: ScheduledFuture<*>) :
        ScheduledFuture<V>, Future<V> by task {
        override fun getDelay(unit: TimeUnit): Long = timer.getDelay(unit)
        override fun compareTo(other: Delayed): Int = timer.compareTo(other)
        override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
            timer.cancel(false)
            return task.cancel(mayInterruptIfRunning)
        }
    }

    companion object {
        private val TIMER = ScheduledThreadPoolExecutor(1) { r ->
            Thread(r, "MomoSchedule").apply { isDaemon = true }
        }
    }
}
