package com.talvetra.obvavio.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The current Wi-Fi connection, read once per collection; null when there is none or it can't be read.
 */
public class MWifiInfo {

    public static volatile WifiInfo wifiInfo;

    public static void initWifiManager() {
        try {
            Context context = MContext.getContext();
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wm == null ? null : wm.getConnectionInfo();
        } catch (Exception e) {
            wifiInfo = null;
        }
    }
}
