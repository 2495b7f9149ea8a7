package com.mm.rifle;

import android.content.Context;

import java.io.File;

/**
 * The process name Rifle runs in and the directory crash reports are stored in until uploaded.
 */
public class CrashUtil {
    private static volatile String processName;

    public static void setProcessName(String name) {
        processName = name;
    }

    public static String getProcessName() {
        return processName;
    }

    public static File getDefaultCrashDir(Context context) {
        File dir = new File(context.getFilesDir(), "rifle_crash");
        dir.mkdirs();
        return dir;
    }
}
