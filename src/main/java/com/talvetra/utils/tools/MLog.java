/*
 * Static logging wrapper in which only i writes to Logcat, under a fixed tag and only while DEBUG
 * is set; d, e and printStackTrace discard their input.
 */
package com.talvetra.utils.tools;

import android.util.Log;

import com.talvetra.encrypt.MDString;

public class MLog {

    private static boolean DEBUG = true;
    private static String TAG = MDString.decode(new byte[]{});

    public static void i(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
    }

    public static void e(String msg) {
    }

    public static void printStackTrace(Throwable t) {
    }
}
