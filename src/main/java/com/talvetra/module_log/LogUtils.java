/*
 * Static wrappers over android.util.Log. Every message passes through String.valueOf, so a null
 * message is logged as the text "null".
 */
package com.talvetra.module_log;

import android.util.Log;

/**
 * Static logger over the platform log; calls without a tag use "LogUtils".
 */
public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable tr) {
        // A null throwable, or one with a null message, logs "null" as its text; the throwable is
        // still passed along for its stack trace.
        Log.e(tag, tr == null ? "null" : String.valueOf(tr.getMessage()), tr);
    }

    public static void e(Throwable tr) {
        // The untagged overload hands off to the tagged one with TAG.
        e(TAG, tr);
    }
}
