/*
 * Background service that owns the overlay's lifetime. On creation it registers itself with
 * FloatActionController as the callback and creates the float window, and on destruction it
 * removes the window. hide and show calls arriving through that callback go straight to
 * FloatWindowManager.
 */
package com.talvetra.autotracker.android.sdk.floatwindow.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talvetra.autotracker.android.sdk.floatwindow.FloatActionController;
import com.talvetra.autotracker.android.sdk.floatwindow.FloatCallBack;
import com.talvetra.autotracker.android.sdk.floatwindow.FloatWindowManager;

public class FloatMonkService extends Service implements FloatCallBack {

    @Override
    public void onCreate() {
        super.onCreate();
        FloatActionController.getInstance().registerCallLittleMonk(this);
        initWindowData();
    }

    private void initWindowData() {
        FloatWindowManager.createFloatWindow(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FloatWindowManager.removeFloatWindowManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void hide() {
        FloatWindowManager.hide();
    }

    @Override
    public void show() {
        FloatWindowManager.show();
    }
}
