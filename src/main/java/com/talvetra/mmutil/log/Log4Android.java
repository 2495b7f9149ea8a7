package com.talvetra.mmutil.log;

import android.util.Log;

/**
 * Shared logger of the util library, writing to the platform log under one tag.
 */
public class Log4Android {
    private static final String TAG = "MMUtil";
    private static final Log4Android INSTANCE = new Log4Android();

    public static Log4Android getInstance() {
        return INSTANCE;
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    public void e(Throwable tr) {
        Log.e(TAG, tr == null ? "null" : tr.getMessage(), tr);
    }
}
