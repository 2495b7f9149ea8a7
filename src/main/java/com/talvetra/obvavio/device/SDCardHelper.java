package com.talvetra.obvavio.device;

import android.os.Environment;
import android.os.StatFs;

/**
 * Storage size of the device's data partition.
 */
public class SDCardHelper {

    private static final SDCardHelper INSTANCE = new SDCardHelper();

    public static SDCardHelper getInstance() {
        return INSTANCE;
    }

    /** Total bytes of the data partition. */
    public long getTotalMemSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }
}
