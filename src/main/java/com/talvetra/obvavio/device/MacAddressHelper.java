/*
 * Returns a MAC address string taken from Coded.doCommand command 100, cached in the static
 * mac_address field after the first call. Later calls return the cached value without running the
 * command again. A null or empty command result is stored as "".
 */
package com.talvetra.obvavio.device;

import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.talvetra.obvavio.Coded;
import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.tools.MBase64;
import com.talvetra.obvavio.tools.MWifiInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 获取设备Mac地址
 */
public class MacAddressHelper {
    private static String mac_address = null;

    public static String getMacAddress() {
        // Any non-null value, including "", is treated as the final answer, so an empty result is
        // never retried.
        if (null != mac_address) {
            return mac_address;
        }

        String result;
        try {
            // A null result makes new String throw. The catch retries once and stores "" if the
            // retry is also null; an exception thrown by the retry itself propagates.
            result = new String(Coded.doCommand("".getBytes(), 100));
        } catch (Throwable t) {
            byte[] retry = Coded.doCommand("".getBytes(), 100);
            result = retry == null ? "" : new String(retry);
        }
        mac_address = TextUtils.isEmpty(result) ? "" : result;

        return mac_address;
    }


    private static String getMacAddress_Android_ROM_5() {
        WifiInfo wifiInfo = MWifiInfo.wifiInfo;
        if (null == wifiInfo)
            return "";

        final String result = MWifiInfo.wifiInfo.getMacAddress();
        mac_address = TextUtils.isEmpty(result) ? "" : result;
        return mac_address;
    }

    private static String getMacAddress_Android_ROM_6() {
        try {
            final String path = new String(MBase64.decode(
                    MMDString.decode(new byte[]{}).getBytes()));
            mac_address = loadFileAsString(path).toUpperCase().substring(0, 17);
            mac_address = TextUtils.isEmpty(mac_address) ? "" : mac_address;
            return mac_address;
        } catch (Exception e) {
            mac_address = "";
            return mac_address;
        }
    }

    private static String loadFileAsString(String filePath) throws IOException {
        StringBuilder content = new StringBuilder(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buffer = new char[1024];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            content.append(String.valueOf(buffer, 0, read));
        }
        reader.close();
        return content.toString();
    }
}
