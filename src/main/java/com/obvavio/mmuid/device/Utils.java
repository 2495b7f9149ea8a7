package com.obvavio.mmuid.device;

import android.content.Context;

import com.talvetra.obvavio.MMDevice;

/**
 * The device id (mmuid) as the device-id module keeps it: the one fetched in this process, else the
 * one saved by an earlier fetch, else "".
 */
public class Utils {

    public static String getDeviceMmuid(Context context, String sceneId) {
        return MMDevice.getDeviceID(context);
    }
}
