/*
 * Routes Rifle's log lines, all tagged "Rifle", to the logger an app plugged in, or else to the
 * console log. Each method first copies the shared logger into a local. A logger that another
 * thread swaps or clears between the null check and the call therefore cannot cause a
 * NullPointerException.
 */
package com.mm.rifle;

/**
 * Rifle's log facade: lines go to the logger set through Rifle.setLogger, else to RifleLog.
 */
public class CrashLog {
    private static final String TAG = "Rifle";

    public static volatile ICrashLog sCrashLogImpl;

    public static void e(String message) {
        ICrashLog impl = sCrashLogImpl;
        if (impl != null) impl.e(TAG, message); else RifleLog.e(TAG, message);
    }

    public static void i(String message) {
        ICrashLog impl = sCrashLogImpl;
        if (impl != null) impl.i(TAG, message); else RifleLog.i(TAG, message);
    }

    public static void d(String message) {
        ICrashLog impl = sCrashLogImpl;
        if (impl != null) impl.d(TAG, message); else RifleLog.d(TAG, message);
    }

    /**
     * The text is formatted here even when the resulting line is not printed.
     */
    public static void d(String format, Object... args) {
        d(String.format(format, args));
    }

    public static void printErrStackTrace(Throwable error) {
        ICrashLog impl = sCrashLogImpl;
        if (impl != null) impl.printError(TAG, error); else RifleLog.printError(TAG, error);
    }
}
