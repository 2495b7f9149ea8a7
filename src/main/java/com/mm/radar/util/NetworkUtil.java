/*
 * Classifies the active network by its transport flags for reports. Wi-Fi is checked first, then
 * cellular, then Ethernet, so a network that has both Wi-Fi and cellular counts as "wifi". Any
 * other transport is "other". Any failure while reading is caught, logged only in debug mode and
 * returned as "unknown".
 */
package com.mm.radar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Current network type: "wifi", "mobile", "ethernet", "other", "none", or "unknown" when it
 * cannot be read.
 */
public class NetworkUtil {

    public static String getNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            // Having no active network, or no capabilities for it, both mean "none".
            if (caps == null) return "none";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Throwable e) {
            RadarDebugger.printStackTraces(e);
            return "unknown";
        }
    }
}
