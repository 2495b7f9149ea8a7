package com.talvetra.utils.tools;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background work of the device-data SDK. A task that throws is logged, so a failing report never
 * takes the app's process down.
 */
public class ThreadUtils {

    private static final String TAG = "MDeviceThread";

    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "mdevice-worker");
                t.setDaemon(true);
                return t;
            });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                Log.w(TAG, "task failed", t);
            }
        });
    }
}
