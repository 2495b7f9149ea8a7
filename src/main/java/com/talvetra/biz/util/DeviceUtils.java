package com.talvetra.biz.util;

import com.talvetra.biz.util.kv.KVDelegate;

/**
 * The app's own device id, kept in the key-value store; "" until one is saved.
 */
public class DeviceUtils {
    private static final String KEY_DEVICE_ID = "device_id";

    public static String getDeviceID() {
        return KVDelegate.getInstance().getString(KEY_DEVICE_ID, "");
    }

    public static void saveDeviceID(String deviceId) {
        KVDelegate.getInstance().save(KEY_DEVICE_ID, deviceId);
    }
}
