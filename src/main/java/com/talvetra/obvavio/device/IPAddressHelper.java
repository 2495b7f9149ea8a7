/*
 * Formats the Wi-Fi IPv4 address held in MWifiInfo.wifiInfo as four decimal octets joined by a
 * decoded separator, or returns "" when no WifiInfo is set.
 */
package com.talvetra.obvavio.device;

import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.tools.MWifiInfo;

/**
 * 获取本机在Wi-Fi下的内网IP地址
 *
 */
public class IPAddressHelper {

    /**
     * 获取本机连接Wi-Fi时的内网IP
     */
    public static String getInNetIp() {
        if(null == MWifiInfo.wifiInfo) {
            return "";
        }
        int ip = MWifiInfo.wifiInfo.getIpAddress();

        return intToIp(ip);
    }

    /**
     * The first octet sits in the low byte, so bytes are read from least to most significant; for
     * example, 0x0100A8C0 gives 192, 168, 0, 1. The & 0xFF on the top byte removes the sign bits
     * that the shift carries in.
     */
    private static String intToIp(int i) {

        return (i & 0xFF) + MMDString.decode(new byte[]{30}) +

                ((i >> 8) & 0xFF) + MMDString.decode(new byte[]{30}) +

                ((i >> 16) & 0xFF) + MMDString.decode(new byte[]{30}) +

                (i >> 24 & 0xFF);
    }
}
