/*
 * Tracks whether the app is in the foreground by counting started activities, and hides or shows
 * the float window to match. register sets the count to 1 and subscribes to the Application's
 * lifecycle callbacks. A start that lifts the count from 0 calls FloatActionController's show. A
 * stop that brings it to 0 calls hide. One process-wide instance holds the Application and the
 * count.
 */
package com.talvetra.autotracker.android.sdk.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hides the float window while the app is in the background and shows it again on return.
 */
public class FloatMonitor implements Application.ActivityLifecycleCallbacks {
    private static final FloatMonitor INSTANCE = new FloatMonitor();

    private Application mApplication;
    private int mStartedCount;

    public static FloatMonitor get() {
        return INSTANCE;
    }

    /**
     * Called from a visible activity, which is counted as started.
     */
    public synchronized void register(Application application) {
        if (mApplication == null) {
            mApplication = application;
            // The caller's own start has already happened, so it is counted here; its later stop
            // then brings the count to 0 and not below.
            mStartedCount = 1;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public synchronized void unRegister() {
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
            mApplication = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value. When one screen opens another, the new
        // activity starts before the old one stops, so the count goes 1, 2, 1 and the window is
        // not hidden.
        if (mStartedCount++ == 0) {
            FloatActionController.getInstance().show();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at 0 so an unmatched stop cannot make the count negative and block the next
        // show.
        mStartedCount = Math.max(0, mStartedCount - 1);
        if (mStartedCount == 0) {
            FloatActionController.getInstance().hide();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
