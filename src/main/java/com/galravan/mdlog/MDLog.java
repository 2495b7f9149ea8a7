/*
 * Thin wrappers over android.util.Log at debug and error level; the stack-trace variants pass the
 * throwable so logcat prints its trace.
 */
package com.galravan.mdlog;

import android.util.Log;

/**
 * Tagged logger; messages with arguments are formatted with String.format.
 */
public class MDLog {

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printErrStackTrace(String tag, Throwable tr) {
        Log.e(tag, "", tr);
    }

    public static void printErrStackTrace(String tag, Throwable tr, String msg, Object... args) {
        Log.e(tag, msg == null ? "" : format(msg, args), tr);
    }

    private static String format(String msg, Object... args) {
        // Without arguments the message is logged unchanged, so a lone percent sign needs no
        // escaping; with arguments it is a format pattern.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
