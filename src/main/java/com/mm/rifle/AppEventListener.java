package com.mm.rifle;

import com.mm.radar.pagepath.PageCallback;

/**
 * Logs the app going to foreground and background, beside the crash lines.
 */
public class AppEventListener implements PageCallback {
    @Override
    public void onAppForeground() {
        CrashLog.d("app goto foreground");
    }

    @Override
    public void onAppBackground() {
        CrashLog.d("app goto background");
    }
}
