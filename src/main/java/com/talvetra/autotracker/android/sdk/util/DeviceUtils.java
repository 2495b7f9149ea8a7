/*
 * Reads the device's brand and model straight from android.os.Build.
 */
package com.talvetra.autotracker.android.sdk.util;

import android.os.Build;

public class DeviceUtils {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
