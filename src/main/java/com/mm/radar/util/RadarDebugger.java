/*
 * Sends all of Radar's logs under one tag. One volatile switch, which any thread may set, gates
 * debug lines, warnings and printStackTraces. The e methods and printErrStackTrace log no matter
 * how the switch is set.
 */
package com.mm.radar.util;

import android.util.Log;

import java.util.Locale;

/**
 * Radar's log: debug and warning lines only when debug logging is on, errors always.
 */
public class RadarDebugger {

    private static final String TAG = "-radar-";

    /**
     * Debug output stays off until setPrintDebugLog(true).
     */
    private static volatile boolean sPrintDebugLog = false;

    public static void setPrintDebugLog(boolean print) {
        sPrintDebugLog = print;
    }

    public static boolean isPrintDebugLog() {
        return sPrintDebugLog;
    }

    public static void d(String msg) {
        if (sPrintDebugLog) Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String format, Object... args) {
        // The string is formatted only when logging is on. Locale.US makes numbers look the same
        // in every device locale.
        if (sPrintDebugLog) Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void w(String msg) {
        if (sPrintDebugLog) Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void printErrStackTrace(Throwable t) {
        Log.e(TAG, "", t);
    }

    public static void printStackTraces(Throwable t) {
        if (sPrintDebugLog) Log.w(TAG, "", t);
    }
}
