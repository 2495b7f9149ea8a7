/*
 * Fans out each Application activity callback to a list of listeners, in the order they were
 * added. The list is copy-on-write, so a listener added during delivery does not disturb the loop
 * in progress and takes effect from the next event. MomoAutoTrackerAPI also calls these methods
 * directly to replay create, start and resume for an Activity that is already running when
 * tracking starts.
 */
package com.talvetra.autotracker.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The callbacks registered with the Application; hands each lifecycle event on to the tracker's
 * own callbacks.
 */
public class MATActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * This class forwards only the platform callbacks, and onNewIntent is not called from here.
     */
    public interface SAActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
        void onNewIntent(Intent intent);
    }

    private final List<SAActivityLifecycleCallbacks> mCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are not filtered, so a listener added twice receives each event twice.
     */
    public void addActivityLifecycleCallbacks(SAActivityLifecycleCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (SAActivityLifecycleCallbacks c : mCallbacks) c.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (SAActivityLifecycleCallbacks c : mCallbacks) c.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (SAActivityLifecycleCallbacks c : mCallbacks) c.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (SAActivityLifecycleCallbacks c : mCallbacks) c.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (SAActivityLifecycleCallbacks c : mCallbacks) c.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (SAActivityLifecycleCallbacks c : mCallbacks) c.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (SAActivityLifecycleCallbacks c : mCallbacks) c.onActivityDestroyed(activity);
    }
}
