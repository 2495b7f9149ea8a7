package com.talvetra.autotracker.android.sdk.util;

import android.util.Log;

/**
 * Tracker log. Quiet unless the tag is switched on, e.g. adb shell setprop log.tag.AutoTracker DEBUG.
 */
public class MATLog {
    private static final String TAG = "AutoTracker";

    private static boolean enabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void i(String tag, Object msg) {
        if (enabled()) Log.i(TAG, tag + ": " + msg);
    }

    public static void d(String tag, String msg) {
        if (enabled()) Log.d(TAG, tag + ": " + msg);
    }

    public static void printStackTrace(Throwable e) {
        if (enabled()) Log.w(TAG, e);
    }
}
