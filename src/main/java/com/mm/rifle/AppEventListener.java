package com.mm.rifle;

import com.mm.radar.pagepath.PageCallback;

/**
 * Follows the app going to foreground and background for AppForegroundImpl.
 */
public class AppEventListener implements PageCallback {
    @Override
    public void onAppForeground() {
        AppForegroundImpl.INSTANCE.foreground = true;
    }

    @Override
    public void onAppBackground() {
        AppForegroundImpl.INSTANCE.foreground = false;
    }
}
