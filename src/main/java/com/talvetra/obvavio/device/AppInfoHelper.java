/*
 * Reports facts about the host application from PackageManager: its label, its package name, and
 * its first-install and last-update times. Every lookup uses MContext's context. getPackageInfo is
 * the one place that fetches PackageInfo; on any failure it logs and returns null, so its callers
 * fall back instead of throwing.
 */
package com.talvetra.obvavio.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.tools.MContext;

/**
 * 应用信息采集类
 *
 */
public class AppInfoHelper {

    private static PackageManager getPackageManager() {
        return MContext.getContext().getPackageManager();
    }

    /**
     * Looks up the host package's own PackageInfo with no extra flags. If the lookup throws, it
     * logs the message and returns null.
     */
    private static PackageInfo getPackageInfo() {
        try {
            Context context = MContext.getContext();
            return getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}) + e.getMessage());
            return null;
        }
    }

    /**
     * 获取应用名称
     */
    public static String getAppName() {
        // Tries two sources in turn: first the string resource named by labelRes, then
        // PackageManager.getApplicationLabel. An exception in either step is logged and the next
        // step is tried. If neither gives a non-empty label, the method returns "".
        try {
            PackageInfo packageInfo = getPackageInfo();
            // A labelRes of 0 means there is no label resource, so the resource lookup is skipped
            // and the method goes straight to the second source.
            if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.labelRes != 0) {
                try {
                    Context context = MContext.getContext();
                    if (context != null) {
                        String label = context.getResources().getString(packageInfo.applicationInfo.labelRes);
                        if (!TextUtils.isEmpty(label)) {
                            return label;
                        }
                    }
                } catch (Exception e) {
                    Log.e(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}) + e.getMessage());
                }
            }
            //get appName 2
            Context context = MContext.getContext();
            if (context != null) {
                try {
                    ApplicationInfo applicationInfo = context.getApplicationInfo();
                    if (applicationInfo != null) {
                        CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
                        if (!TextUtils.isEmpty(label)) {
                            return label.toString();
                        }
                    }
                } catch (Exception e) {
                    Log.e(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}) + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}), e);
        }

        return "";
    }

    /**
     * 获取包名
     */
    public static String getPackageName() {
        return MContext.getContext().getPackageName();
    }

    /**
     * 获取首次安装时间
     */
    public static long getAppFirstInstallTime() {
        PackageInfo packageInfo = getPackageInfo();
        // Returns -1 when PackageInfo could not be fetched; otherwise the value is milliseconds
        // since the epoch.
        return packageInfo != null ? packageInfo.firstInstallTime : -1;
    }

    /**
     * 获取app最后一次更新时间
     */
    public static long getAppLastUpdateTime() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null ? packageInfo.lastUpdateTime : -1;
    }
}
