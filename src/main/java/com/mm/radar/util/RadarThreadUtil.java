package com.mm.radar.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Radar's background worker: one thread, tasks run in order, optionally after a delay.
 */
public class RadarThreadUtil {

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Radar-Worker");
        t.setDaemon(true);
        return t;
    });

    public static void run(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void runDelay(Runnable task, long delay, TimeUnit unit) {
        EXECUTOR.schedule(task, delay, unit);
    }
}
