/*
 * Stand-in for OkDownload's dispatcher (the maker's OkDownload fork cannot be had): runs enqueued tasks
 * on a pool of at most maxParallelRunningCount threads and cancels tasks by id.
 */
package com.liulishuo.okdownload.core.dispatcher;

import com.liulishuo.okdownload.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadDispatcher {

    private static volatile int maxParallelRunningCount = 5;

    private final Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<>();
    private ThreadPoolExecutor executor;

    public static void setMaxParallelRunningCount(int count) {
        maxParallelRunningCount = Math.max(1, count);
    }

    /** Runs the task on the pool; run() makes every callback. */
    public synchronized void enqueue(DownloadTask task, Runnable run) {
        if (executor == null) {
            executor = new ThreadPoolExecutor(maxParallelRunningCount, maxParallelRunningCount, 60,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "OkDownload");
                t.setDaemon(true);
                return t;
            });
            executor.allowCoreThreadTimeOut(true);
        }
        tasks.put(task.getId(), task);
        executor.execute(() -> execute(task, run));
    }

    /** Runs the task on the calling thread. */
    public void execute(DownloadTask task, Runnable run) {
        tasks.put(task.getId(), task);
        try {
            run.run();
        } finally {
            tasks.remove(task.getId(), task);
        }
    }

    public void cancel(int id) {
        DownloadTask task = tasks.get(id);
        if (task != null) task.cancel();
    }

    public void cancelAll() {
        for (DownloadTask task : tasks.values()) {
            task.cancel();
        }
    }
}
