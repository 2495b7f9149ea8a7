/*
 * Reaches only activities created after registration: ActivityLifeCycleHelper calls attach from
 * its create hook. attach hooks a platform FragmentManager listener that forwards each fragment
 * creation to every registered callback.
 */
package com.galravan.apm.framework.page;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds the registered callbacks from the platform fragment managers (API 26 and later) of the
 * activities created from registration on.
 */
public class FragmentLifeCycleHelper {

    private static final List<FragmentLifecycleCallbacks> CALLBACKS = new CopyOnWriteArrayList<>();

    public static void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks callbacks) {
        CALLBACKS.add(callbacks);
        // Also installs the activity dispatcher, which is what calls attach.
        ActivityLifeCycleHelper.ensureRegistered();
    }

    @SuppressWarnings("deprecation")
    static void attach(final Activity activity) {
        // With no callbacks when the activity is created, it is never hooked; the platform has
        // fragment lifecycle callbacks only from API 26.
        if (CALLBACKS.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // true also reports fragments in child fragment managers.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                for (FragmentLifecycleCallbacks c : CALLBACKS) {
                    c.onFragmentCreated(activity, f, savedInstanceState);
                }
            }
        }, true);
    }
}
