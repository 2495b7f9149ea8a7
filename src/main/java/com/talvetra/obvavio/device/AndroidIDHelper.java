/*
 * Reads one Settings.System string through the MContext content resolver on the first call and
 * caches it in a static field for later calls.
 */
package com.talvetra.obvavio.device;

import android.provider.Settings;
import android.text.TextUtils;

import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.tools.MContext;

/**
 * 获取设备的android_id
 */
public class AndroidIDHelper {
    private static String android_id = null;

    public static String getAndroidID() {
        // Null means the setting has not been read yet. A missing or empty setting is stored as
        // "", so the lookup is not repeated.
        if (android_id == null) {
            String id = Settings.System.getString(
                    MContext.getContext().getContentResolver(),
                    MMDString.decode(new byte[]{})
            );

            if (TextUtils.isEmpty(id)) {
                id = "";
            }

            android_id = id;
        }

        return android_id;
    }
}
