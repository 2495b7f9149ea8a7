/*
 * Base class whose twelve hooks are all empty, so an adapter that overrides none observes nothing.
 * For each step, ActivityLifeCycleHelper calls the before hook on every registered adapter before
 * calling any after hook.
 */
package com.galravan.apm.framework.page;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hooks run before and after each Activity lifecycle step; override the ones needed.
 */
public class ActivityLifeCycleCallbackAdapter {

    /**
     * savedInstanceState is null when the helper replays creation for an activity that was already
     * running.
     */
    public void beforeActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void afterActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void beforeActivityStart(Activity activity) {
    }

    public void afterActivityStart(Activity activity) {
    }

    public void beforeActivityResume(Activity activity) {
    }

    public void afterActivityResume(Activity activity) {
    }

    public void beforeActivityPause(Activity activity) {
    }

    public void afterActivityPause(Activity activity) {
    }

    public void beforeActivityStop(Activity activity) {
    }

    public void afterActivityStop(Activity activity) {
    }

    public void beforeActivityDestroy(Activity activity) {
    }

    public void afterActivityDestroy(Activity activity) {
    }
}
