package com.mm.mdata;

import android.content.Context;

import com.talvetra.obvavio.MMDevice;

/**
 * Device id (MMUID), as the device library keeps it.
 */
public class MData {

    public static String getMmuid(Context context) {
        return MMDevice.getDeviceID(context);
    }
}
