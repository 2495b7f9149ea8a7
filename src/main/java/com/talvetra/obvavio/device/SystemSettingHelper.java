/*
 * Returns wall-clock time values as decimal strings of milliseconds.
 */
package com.talvetra.obvavio.device;

import android.os.SystemClock;

/**
 * 获取时间信息
 */
public class SystemSettingHelper {

    /**
     * Boot time is the current wall-clock time minus the time since boot, deep sleep included; for
     * example, a clock reading of 1,000,000 and an elapsed time of 400,000 give 600,000. Changing
     * the wall clock shifts the result.
     */
    public static String getBootTime() {
        return "" + (System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    public static String getTimeStamp() {
        return "" + System.currentTimeMillis();
    }
}
