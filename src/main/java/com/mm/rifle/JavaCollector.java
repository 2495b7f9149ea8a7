/*
 * Installs a process-wide default uncaught-exception handler. It logs the crash to Logcat when
 * asked, records it through RifleHandler, and then chains to the handler that was there at install
 * time.
 */
package com.mm.rifle;

import android.util.Log;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionHandler;
import com.mm.rifle.exception.RifleExceptionType;

/**
 * Catches uncaught Java exceptions: each is recorded, then handed to the handler that was there
 * before, unless the strategy consumes crashes.
 */
public class JavaCollector {
    private static boolean installed;

    public static synchronized void init() {
        // The check runs under the class lock, so repeated init calls do not wrap Rifle's own
        // handler a second time.
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                if (Global.strategy.isPrintLogcatForJavaCrash()) {
                    Log.e("Rifle", "java crash on " + thread.getName(), throwable);
                }
                // The default handler runs on the thread that died, so the happen thread and the
                // dump thread are the same here.
                RifleHandler.get().handle(new RifleExceptionHandler(thread, Thread.currentThread(),
                        new RifleException.Builder(RifleExceptionType.JAVA).build(), throwable));
            } catch (Throwable e) {
                // Any failure while recording is logged and swallowed, so the previous handler
                // still gets the crash.
                CrashLog.printErrStackTrace(e);
            }
            // With consumeCrash on, the chain stops here and the previous handler never sees the
            // exception.
            if (!Global.strategy.isConsumeCrash() && previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    public static void javaCrash() {
        throw new RuntimeException("Rifle test java crash");
    }
}
