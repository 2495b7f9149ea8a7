package com.talvetra.module_thread.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of jobs. Threads are named after {@link #getTagName()} and run at the given Java thread
 * priority; idle threads above the core size end after keepAliveTime seconds.
 */
public class BaseThreadPool extends ThreadPoolExecutor {

    public BaseThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, final int threadPriority) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        final AtomicInteger count = new AtomicInteger(1);
        setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, getTagName() + " #" + count.getAndIncrement());
                thread.setPriority(threadPriority);
                return thread;
            }
        });
    }

    public String getTagName() {
        return "BaseThreadPool";
    }

    public void put(final AbsJob job) {
        execute(new Runnable() {
            @Override
            public void run() {
                job.run();
            }
        });
    }
}
