package com.talvetra.utils.device;

import android.content.Context;

import com.talvetra.hdata.BuildConfig;

/**
 * Context and constants of the device-data SDK, set up by MDevice.init.
 */
public class MDeviceKit {

    private static volatile Context sContext;
    private static volatile String sClientName = "";
    private static volatile String sUserAgent = "";

    /** Set from the upload-URL code of the last report (28 = oversea). */
    public static volatile boolean isOversea = false;

    public static void init(Context context) {
        sContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getSDKVersion() {
        return BuildConfig.SDK_VERSION;
    }

    public static int getUploadUrlCode() {
        return BuildConfig.UPLOAD_URL_CODE;
    }

    public static String getUploadLogTag() {
        return "MDevice";
    }

    /** Client name and user agent of the next report; ParameterHolder takes them on creation. */
    public static void setRequestClient(String clientName, String userAgent) {
        sClientName = clientName == null ? "" : clientName;
        sUserAgent = userAgent == null ? "" : userAgent;
    }

    static String getClientName() {
        return sClientName;
    }

    static String getUserAgent() {
        return sUserAgent;
    }
}
