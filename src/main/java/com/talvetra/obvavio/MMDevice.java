/*
 * Static entry point for device identifiers that forwards each request to Utils. init stores the
 * application context in MContext and keeps the supplied Config in a shared static field, and the
 * getters hand their work straight to Utils.
 */
package com.talvetra.obvavio;

import android.content.Context;

import com.talvetra.welrenix.MDDNSEntrance;
import com.talvetra.obvavio.tools.MContext;
import com.talvetra.obvavio.tools.Utils;

public class MMDevice {

    /**
     * Result sink for getMMDeviceID, with one method for the id string and one for the error.
     */
    public interface MmuidCallBack {
        void onMMUIDGetComplete(String mmuid);

        void onMMUIDGetError(Throwable t);
    }

    public interface Config {
        MDDNSEntrance getDnsInstance();
    }

    /**
     * Volatile, so a Config set by init on one thread is seen by readers on other threads. It
     * stays null until init runs.
     */
    public static volatile Config config = null;


    public static void init(Context context, Config _config) {
        MContext.initialize(context);
        config = _config;
    }

    public static void getMMDeviceID(String appId, MmuidCallBack callBack) {
        Utils.getMMDeviceID(appId, callBack);
    }

    public static String getDeviceID(Context context) {
        return Utils.getMmuid(context);
    }

    public static String getAndroid_id() {
        return Utils.getAndroid_id();
    }

    public static String getMacinfo() {
        return Utils.getMacinfo();
    }

    public static String getOAID() {
        return Utils.getOAID();
    }

}
