/*
 * Reads the app's own PackageInfo anew on each call and returns its version name or version code
 * as text. Both give null when the lookup fails, after the stack trace is logged.
 */
package com.mm.rifle;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The app's version name and code from its package info.
 */
public class PkgInfoHolder {
    public static String versionName(Context context) {
        PackageInfo info = info(context);
        return info == null ? null : info.versionName;
    }

    public static String versionCode(Context context) {
        PackageInfo info = info(context);
        if (info == null) return null;
        // From API 28 this uses the long version code, which also carries versionCodeMajor in its
        // upper bits; earlier releases use the int versionCode.
        return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            CrashLog.printErrStackTrace(e);
            return null;
        }
    }
}
