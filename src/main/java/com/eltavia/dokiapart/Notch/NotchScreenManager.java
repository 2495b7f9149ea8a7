/*
 * Answers a notch lookup through the callback with a fresh info object. Below API 28 it reports at
 * once with hasNotch false and an empty list. Otherwise it waits for the decor view's queued run,
 * then copies each cutout rect and sets hasNotch from whether any were found.
 */
package com.eltavia.dokiapart.Notch;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;

/**
 * Reads the display cutouts of an Activity's window from the platform (API 28 and later) and
 * answers on the main thread once the window is laid out.
 */
public class NotchScreenManager {

    private static final NotchScreenManager INSTANCE = new NotchScreenManager();

    private NotchScreenManager() {
    }

    public static NotchScreenManager getInstance() {
        return INSTANCE;
    }

    public void getNotchInfo(Activity activity, INotchScreen.NotchScreenCallback callback) {
        final INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        info.notchRects = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onResult(info);
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        // Posted to the decor view so the insets are read once the view is attached, when
        // getRootWindowInsets can answer; the null checks cover a view that still has none.
        decorView.post(() -> {
            WindowInsets insets = decorView.getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                for (Rect rect : cutout.getBoundingRects()) {
                    // Each rect is copied, so the caller's list holds its own Rect objects.
                    info.notchRects.add(new Rect(rect));
                }
            }
            info.hasNotch = !info.notchRects.isEmpty();
            callback.onResult(info);
        });
    }
}
