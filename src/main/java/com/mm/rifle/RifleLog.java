package com.mm.rifle;

import android.util.Log;

/**
 * Rifle's console log, used when no logger is set; it prints only when switched on (Debug builds).
 */
public class RifleLog {
    private static volatile boolean printConsole;

    public static void setPrintConsole(boolean print) {
        printConsole = print;
    }

    static void e(String tag, String message) {
        if (printConsole) Log.e(tag, message);
    }

    static void i(String tag, String message) {
        if (printConsole) Log.i(tag, message);
    }

    static void d(String tag, String message) {
        if (printConsole) Log.d(tag, message);
    }

    static void printError(String tag, Throwable error) {
        if (printConsole) Log.e(tag, "", error);
    }
}
