package com.mm.rifle;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.mm.radar.util.RadarUtil;

/**
 * Name of the current process; before API 28 radar's /proc reader gives it.
 */
public class ProcessNameImpl {
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return RadarUtil.getCurrentProcessName(context);
    }
}
