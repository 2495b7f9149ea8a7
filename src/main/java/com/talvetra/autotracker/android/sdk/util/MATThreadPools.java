/*
 * Lazily created process-wide singleton around a one-thread executor fed by an unbounded FIFO
 * queue, so submitted tasks run one at a time in submission order. getInstance uses double-checked
 * locking on the volatile instance, and the constructor builds the executor into a static field.
 * After shutDown or shutdownNow the executor is never rebuilt, so later execute calls reach the
 * rejection handler, which drops them without notice.
 */
package com.talvetra.autotracker.android.sdk.util;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MATThreadPools {
    private static String TAG = "MATThreadPools";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();//获取cpu的核心数
    private static final int CORE_POOL_SIZE = 1;//核心数
    private static final int MAXIMUM_POOL_SIZE = 1;//最大线程数
    private static final int KEEP_ALIVE_SECONDS = 60;//设置在超过核心线程数量外的线程在空闲时候的存活时间

    private static volatile MATThreadPools instance;

    /**
     * Assigned only in the private constructor, which getInstance lets run once.
     */
    private static ExecutorService THREAD_POOL_EXECUTOR;
    //任务队列
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>();

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        //原子integer 使用cas保证线程安全
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named from "AutoTrackerTask #1" upward; a replacement worker, for
            // example after a task throws, gets the next number.
            return new Thread(runnable, "AutoTrackerTask #" + mCount.getAndIncrement());
        }
    };

    private void initThreadPool() {
        MATLog.i("核心线程数(即CPU数量):", CORE_POOL_SIZE + "");
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                sPoolWorkQueue,
                sThreadFactory,
                new RejectedHandler()) {
            @Override
            public void execute(Runnable command) {
                // The counts are logged after the task is handed off, so they can already be out
                // of date when printed.
                super.execute(command);
                MATLog.i(TAG, "ActiveCount=" + getActiveCount());
                MATLog.i(TAG, "PoolSize=" + getPoolSize());
                MATLog.i(TAG, "Queue=" + getQueue().size());
            }
        };


    }

    private MATThreadPools(){
        initThreadPool();
    }

    public static MATThreadPools getInstance(){
        if (instance == null) {
            synchronized (MATThreadPools.class) {
                if (instance == null) {
                    instance = new MATThreadPools();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        THREAD_POOL_EXECUTOR.execute(runnable);
    }


    /**
     * Interrupts the running task and returns the queued tasks that never started.
     */
    public List<Runnable> shutdownNow() {
        return THREAD_POOL_EXECUTOR.shutdownNow();
    }

    public void shutDown() {
        THREAD_POOL_EXECUTOR.shutdown();
        // shutdown alone would still run the queued tasks; clearing the queue afterwards drops
        // those not yet taken, so at most the current task finishes.
        sPoolWorkQueue.clear();
    }

    /**
     * The empty body makes execute return normally for a rejected task instead of throwing
     * RejectedExecutionException.
     */
    private static class RejectedHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        }
    }
}
