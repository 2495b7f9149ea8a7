package com.talvetra.obvavio.device;

import com.talvetra.obvavio.tools.MWifiInfo;

/**
 * BSSID of the Wi-Fi access point the device is connected to, "" when unknown.
 */
public class NetworkHelper {

    public static String getWifiBSSID() {
        if (MWifiInfo.wifiInfo == null) {
            return "";
        }
        String bssid = MWifiInfo.wifiInfo.getBSSID();
        return bssid == null ? "" : bssid;
    }
}
