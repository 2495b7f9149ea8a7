/*
 * Stand-in for the OkDownload fork's CDN settings (the fork cannot be had): the CDN hosts a failed
 * transfer may switch to, and whether a failed transfer is tried once more.
 */
package com.liulishuo.okdownload.core.util;

import java.util.ArrayList;
import java.util.List;

public class CDNUtils {
    private static volatile List<String> dnsList = new ArrayList<>();
    private static volatile boolean retry;

    public static void setDnsList(List<String> hosts) {
        dnsList = new ArrayList<>(hosts);
    }

    public static List<String> getDnsList() {
        return dnsList;
    }

    public static void setRetry(boolean value) {
        retry = value;
    }

    public static boolean isRetry() {
        return retry;
    }
}
