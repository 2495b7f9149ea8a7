/*
 * Holds static settings shared by the encryption layer: the Android context, the active config and
 * an optional log printer. The config getter and both init methods are synchronized, while
 * isOpenEncVersion reads the field directly. Until init is called with a config, a DefaultEnConfig
 * is used.
 */
package com.talvetra.momoenc;

import android.content.Context;

import com.galravan.mdlog.MDLog;
import com.talvetra.momoenc.config.DefaultEnConfig;
import com.talvetra.momoenc.config.IEnConfig;
import com.talvetra.momoenc.config.ILogPrinter;

public class EncManager {
    public static Context sContext;
    private static IEnConfig iEnConfig = new DefaultEnConfig();
    static ILogPrinter logPrinter;

    public static synchronized IEnConfig getEnConfig () {
        return iEnConfig;
    }

    public static synchronized void init(Context context) {
        sContext = context;
    }

    public static synchronized void init(Context context, IEnConfig config) {
        sContext = context;
        iEnConfig = config;
    }

    public static void logException(Throwable e) {
        MDLog.printErrStackTrace("momoenc", e);
    }

    public static boolean isOpenEncVersion() {
        return iEnConfig.isOpenEnc();
    }

    /**
     * Silent when no printer is set.
     */
    static void print(String requestUrl,String title, Exception e) {
        if (logPrinter != null)
            logPrinter.print(requestUrl, title, e);
    }

    public static void setLogPrinter(ILogPrinter logPrinter) {
        EncManager.logPrinter = logPrinter;
    }
}
