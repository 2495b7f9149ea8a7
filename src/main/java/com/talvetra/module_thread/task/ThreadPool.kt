/*
 * A shared thread pool on top of BaseThreadPool, plus helpers for running work on the Android main
 * thread. The Flowable and Single helpers run upstream work on Schedulers.io() and deliver results
 * on the main thread. submit stamps a job with a name and tag, then hands it to the lazily created
 * singleton. Runnables for the UI are posted through one WeakHandler bound to the main looper.
 */
package com.talvetra.module_thread.task

import android.os.Looper
import com.talvetra.module_log.LogUtils
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subscribers.DisposableSubscriber

class ThreadPool(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    threadPriority: Int
) : BaseThreadPool(corePoolSize, maximumPoolSize, keepAliveTime, threadPriority) {

    /**
     * Emitted values are dropped and errors are only logged. onBackpressureBuffer holds items the
     * main thread has not taken yet.
     */
    fun subscribe(observable: Flowable<*>) {
        observable.onBackpressureBuffer().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { e -> LogUtils.e(e) })
    }

    fun <T> subscribe(observable: Flowable<T>, disposableObserver: DisposableSubscriber<T>?) {
        observable.onBackpressureBuffer().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(disposableObserver)
    }

    fun <T> subscribe(single: Single<T>, disposableObserver: SingleObserver<T>) {
        single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(disposableObserver)
    }

    override fun getTagName(): String {
        return TAG
    }

    /**
     * Both stopJob and stop act on the shared instance, not on this object, so calling them
     * through any ThreadPool affects the singleton.
     */
    fun stopJob() {
        instance.purge()
    }

    fun stop() {
        instance.shutdown()
    }


    companion object {
        private const val TAG = "ThreadPool"
        private const val SURPLUS_THREAD_LIFE = 60L


        @JvmStatic
        private val handler: WeakHandler = WeakHandler(Looper.getMainLooper())

        @JvmStatic
        val instance: ThreadPool by lazy { ThreadPool(INIT_THREAD_COUNT, MAX_THREAD_COUNT, SURPLUS_THREAD_LIFE, 8) }

        @JvmStatic
        fun runOnUiThread(runnable: Runnable) {
            // On the main thread the runnable finishes before this returns; on any other thread it
            // is only queued.
            if (isMainThread()) {
                runnable.run()
            } else {
                handler.post(runnable)
            }
        }

        @JvmStatic
        fun removeRun(runnable: Runnable?) {
            handler.removeCallbacks(runnable)
        }

        @JvmStatic
        fun postDelayed(tag: Any?, runnable: Runnable, delayMillis: Long) {
            handler.postDelayed(tag, runnable, delayMillis)
        }

        /**
         * 取消指定Runnable
         *
         * @param tag      标签
         * @param runnable runnable
         */
        @JvmStatic
        fun cancelSpecificRunnable(tag: Any?, runnable: Runnable?) {
            if (tag == null) {
                throw IllegalArgumentException("tag is null")
            }

            if (runnable == null) {
                throw IllegalArgumentException("runnable is null")
            }

            // Equal number or text tags become one interned string object. For example, two boxed
            // 200s can be distinct Integer objects, because they fall outside the cache range.
            var internedTag = tag
            // Integer缓存是[-128,127]
            if (tag is Number || tag is CharSequence) {
                internedTag = tag.toString().intern()
            }
            handler.removeCallbacks(runnable, internedTag)

        }

        /**
         * 取消指定标签下的所有Runnable
         *
         * @param tag 标签
         */
        @JvmStatic
        fun cancelAllRunnables(tag: Any?) {
            handler.removeCallbacksAndMessages(tag)
        }


        @JvmStatic
        fun submit(job: AbsJob, jobname: String?) {
            job.setName(jobname)
            // Every submitted job gets the tag "ThreadPool".
            job.setTAG(instance.getTagName())
            instance.put(job)
        }

        @JvmStatic
        fun isMainThread(): Boolean {
            // This uses identity comparison, and it is false on threads that have no looper.
            return Looper.getMainLooper() === Looper.myLooper()
        }

        @JvmStatic
        private val CPU_COUNT = Runtime.getRuntime().availableProcessors()

        /**
         * 初始线程池线程个数
         */
        @JvmStatic
        internal val INIT_THREAD_COUNT = CPU_COUNT + 1

        @JvmStatic
        internal val MAX_THREAD_COUNT = INIT_THREAD_COUNT
    }

}
