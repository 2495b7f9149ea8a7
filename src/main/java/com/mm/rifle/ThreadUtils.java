package com.mm.rifle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rifle's worker: one thread, tasks run in order. A task that throws goes to the callback, and is
 * rethrown only when the callback does not consume it.
 */
public class ThreadUtils {

    public interface UnCatchExceptionCallback {
        boolean onCrash(Throwable e);
    }

    private static volatile UnCatchExceptionCallback sCallback;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Rifle-Worker");
        t.setDaemon(true);
        return t;
    });

    public static void setUnCatchExceptionCallback(UnCatchExceptionCallback callback) {
        sCallback = callback;
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                UnCatchExceptionCallback callback = sCallback;
                if (callback == null || !callback.onCrash(e)) {
                    throw e;
                }
            }
        });
    }
}
