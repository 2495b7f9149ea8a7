package com.talvetra.mdp.netlib.util;

import com.talvetra.mdp.netlib.download.DownloadConnection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * URL to CDNInfo, filled by DownloadConnection.DownloadEventListener and taken out once reported.
 */
public class DownloadHelper {

    private static final DownloadHelper INSTANCE = new DownloadHelper();

    private final ConcurrentHashMap<String, DownloadConnection.CDNInfo> infos = new ConcurrentHashMap<>();

    public static DownloadHelper getInstance() {
        return INSTANCE;
    }

    public void put(String url, DownloadConnection.CDNInfo info) {
        infos.put(url, info);
    }

    /** The URL's info, created empty when the call's start was not seen. */
    public DownloadConnection.CDNInfo get(String url) {
        DownloadConnection.CDNInfo info = infos.get(url);
        if (info == null) {
            infos.putIfAbsent(url, new DownloadConnection.CDNInfo());
            info = infos.get(url);
        }
        return info;
    }

    public DownloadConnection.CDNInfo remove(String url) {
        return infos.remove(url);
    }
}
