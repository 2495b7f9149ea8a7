/*
 * Keeps one MomoThreadPoolExecutor for each type constant, all under the class lock. shutDown and
 * shutDownAll drop pools from the map, so the next lookup builds a fresh pool. Each pool gets a
 * replacement that looks its type up again, so delayed tasks that fire after a shutdown run on the
 * current pool of that type.
 */
package com.talvetra.mmutil.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owner of the app's typed pools. A pool is made on first use of its type and made again after
 * it has been shut down.
 */
public class ThreadUtils {
    public static final int TYPE_USER = 1;
    public static final int TYPE_INNER = 2;
    public static final int TYPE_LOCAL = 3;
    public static final int TYPE_MESSAGE = 4;
    public static final int TYPE_STATISTICS = 5;

    /**
     * A plain HashMap is enough here because it is only read or changed inside synchronized static
     * methods.
     */
    private static final Map<Integer, MomoThreadPoolExecutor> POOLS = new HashMap<>();

    public static synchronized Object _getExecutor(int type) {
        MomoThreadPoolExecutor pool = POOLS.get(type);
        if (pool == null || pool.isShutdown()) {
            pool = newPool(type);
            POOLS.put(type, pool);
        }
        return pool;
    }

    /**
     * This is not synchronized: if the pool is shut down between the lookup and execute,
     * AbortPolicy throws RejectedExecutionException.
     */
    public static void execute(int type, Runnable runnable) {
        ((MomoThreadPoolExecutor) _getExecutor(type)).execute(runnable);
    }

    public static synchronized void shutDown(int type) {
        // The pool is removed before it is shut down, so a later lookup creates a new one.
        MomoThreadPoolExecutor pool = POOLS.remove(type);
        if (pool != null) {
            pool.shutdown();
        }
    }

    public static synchronized void shutDownAll() {
        for (MomoThreadPoolExecutor pool : POOLS.values()) {
            pool.shutdown();
        }
        POOLS.clear();
    }

    private static MomoThreadPoolExecutor newPool(final int type) {
        final String name = "MMPool-" + type;
        final AtomicInteger count = new AtomicInteger(1);
        // Core size equals max size and the queue is unbounded, so extra tasks wait in the queue.
        // On 8 cores this gives 8 threads; on 1 core it gives 2.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
        MomoThreadPoolExecutor pool = new MomoThreadPoolExecutor(name, threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name + " #" + count.getAndIncrement());
            }
        }, new ThreadPoolExecutor.AbortPolicy(), () -> (MomoThreadPoolExecutor) _getExecutor(type));
        // Core threads may time out as well, so a pool left idle for 30 seconds holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
