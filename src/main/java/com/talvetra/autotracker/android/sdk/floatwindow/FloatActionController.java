/*
 * A process-wide singleton that starts FloatMonkService and holds the one callback registered
 * through registerCallLittleMonk, forwarding hide and show to it. stopMonkServer drops the
 * callback before stopping the service, so later hide or show calls do nothing.
 */
package com.talvetra.autotracker.android.sdk.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.talvetra.autotracker.android.sdk.floatwindow.service.FloatMonkService;

/**
 * Starts and stops FloatMonkService, which owns the float window, and passes hide/show on to it.
 */
public class FloatActionController {
    private static final FloatActionController INSTANCE = new FloatActionController();

    /**
     * Volatile, and each caller copies it to a local before the null check, so a concurrent stop
     * cannot clear it between the check and the call.
     */
    private volatile FloatCallBack mFloatCallBack;

    public static FloatActionController getInstance() {
        return INSTANCE;
    }

    /**
     * Without the overlay permission the system page to grant it opens instead.
     */
    public void startMonkServer(Context context) {
        // Overlay permission exists only from API 23 (M); below that the service starts directly.
        // When the permission page opens, the service is not started, and nothing here retries
        // after the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets a non-Activity context, such as the Application, start the settings
            // page.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        context.startService(new Intent(context, FloatMonkService.class));
    }

    public void stopMonkServer(Context context) {
        mFloatCallBack = null;
        context.stopService(new Intent(context, FloatMonkService.class));
    }

    public void registerCallLittleMonk(FloatCallBack callBack) {
        mFloatCallBack = callBack;
    }

    public void hide() {
        FloatCallBack callBack = mFloatCallBack;
        if (callBack != null) callBack.hide();
    }

    public void show() {
        FloatCallBack callBack = mFloatCallBack;
        if (callBack != null) callBack.show();
    }
}
