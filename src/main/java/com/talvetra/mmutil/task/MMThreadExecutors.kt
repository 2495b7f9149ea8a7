/*
 * Gives RxJava the same set of pools as MMDispatchers. Each getter returns the ThreadExecutor of a
 * named pool from Executors. Main supplies a PostExecutionThread so callers can pair a work
 * executor with main-thread delivery.
 */
package com.talvetra.mmutil.task

import com.talvetra.framework.rxjava.executor.PostExecutionThread
import com.talvetra.framework.rxjava.executor.ThreadExecutor
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

object MMThreadExecutors {

    val user: ThreadExecutor
        get() = Executors.userExecutorInfo.threadExecutor

    val inner: ThreadExecutor
        get() = Executors.innerExecutorInfo.threadExecutor

    val local: ThreadExecutor
        get() = Executors.localExecutorInfo.threadExecutor

    val message: ThreadExecutor
        get() = Executors.messageExecutorInfo.threadExecutor

    val statistics: ThreadExecutor
        get() = Executors.statisticsExecutorInfo.threadExecutor

    val isolated: ThreadExecutor
        get() = Executors.isolatedExecutorInfo.threadExecutor

    /**
     * Created lazily once; its getScheduler returns AndroidSchedulers.mainThread() on each call.
     */
    val Main: PostExecutionThread by lazy {
        object  : PostExecutionThread {
            override fun getScheduler(): Scheduler = AndroidSchedulers.mainThread()
        }
    }

}
