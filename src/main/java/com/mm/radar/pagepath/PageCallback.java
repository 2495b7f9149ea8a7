package com.mm.radar.pagepath;

/**
 * AppLifeCycle Callback
 */
public interface PageCallback {
    /**
     * Call back when app run in foreground
     */
    void onAppForeground();

    /**
     * Call back when app run in background
     */
    void onAppBackground();
}
