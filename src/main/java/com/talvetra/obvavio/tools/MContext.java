package com.talvetra.obvavio.tools;

import android.content.Context;

import com.talvetra.utils.device.MDeviceKit;

/**
 * The device-id module's view of the SDK context, kept by {@link MDeviceKit}.
 */
public class MContext {

    public static void initialize(Context context) {
        MDeviceKit.init(context);
    }

    public static Context getContext() {
        return MDeviceKit.getContext();
    }

    public static String getSdkVersion() {
        return MDeviceKit.getSDKVersion();
    }
}
