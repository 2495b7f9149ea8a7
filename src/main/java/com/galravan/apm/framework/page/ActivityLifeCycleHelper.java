/*
 * Keeps its state in statics: the listener list, the application it registered on and the single
 * Dispatcher. Registration is lazy: the first listener, here or in FragmentLifeCycleHelper,
 * installs the Dispatcher on the application found through reflection. The Dispatcher turns each
 * platform callback into before and after hooks on every listener. It records how far each
 * activity has got (started or resumed) so that catchUp can deliver missing steps. Its create hook
 * also attaches the fragment callbacks.
 */
package com.galravan.apm.framework.page;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds the registered adapters from the application's Activity lifecycle callbacks: the pre and
 * post callbacks from API 29, both hooks from the one callback before that.
 * <p>
 * Registration can come while an activity is already running (the SDK is started from the game's
 * activity): activityRunning delivers its create, start and resume, and when an activity the
 * helper has not seen started is paused or stopped, the missed start and resume are delivered
 * first, so started and stopped counts stay paired.
 */
public class ActivityLifeCycleHelper {

    /**
     * Copy-on-write, so a listener added from inside a hook does not disturb a loop already
     * running; a listener added twice is called twice.
     */
    private static final List<ActivityLifeCycleCallbackAdapter> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Compared by identity, so further calls with the same application register nothing more.
     */
    private static Application sRegisteredOn;
    /**
     * Null until a registration succeeds; until then activityRunning does nothing.
     */
    private static Dispatcher sDispatcher;

    public static void registerLifeCycleListener(ActivityLifeCycleCallbackAdapter listener) {
        LISTENERS.add(listener);
        ensureRegistered();
    }

    /**
     * Synchronized so concurrent first registrations install a single dispatcher. When the
     * application cannot be found, nothing is registered and a later call tries again.
     */
    static synchronized Application ensureRegistered() {
        Application app = currentApplication();
        if (app != null && app != sRegisteredOn) {
            // A different application gets a new dispatcher with empty states; nothing unregisters
            // the previous one.
            sDispatcher = new Dispatcher();
            app.registerActivityLifecycleCallbacks(sDispatcher);
            sRegisteredOn = app;
        }
        return app;
    }

    /**
     * The activity that was already resumed when the helper registered (the game's, which started
     * the SDK) counts as created, started and resumed from then on.
     */
    public static void activityRunning(final Activity activity) {
        // Captured before posting, so the replay goes to the dispatcher current at call time.
        final Dispatcher dispatcher = sDispatcher;
        if (dispatcher != null && activity != null) {
            // Run on the UI thread, where the platform also delivers lifecycle callbacks, so the
            // replay and those callbacks use the states map from the same thread.
            activity.runOnUiThread(() -> dispatcher.running(activity));
        }
    }

    /**
     * Finds the application without a Context by calling ActivityThread.currentApplication through
     * reflection; any failure, such as a missing class or method, gives null.
     */
    static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Per-activity levels, in order so catchUp can compare with <; 0, or no map entry, means not
     * started.
     */
    private static final int STARTED = 1;
    private static final int RESUMED = 2;

    private static final class Dispatcher implements Application.ActivityLifecycleCallbacks {
        /**
         * From API 29 the platform sends pre and post callbacks around each step as well as the
         * plain one, so the plain callbacks are skipped to avoid delivering twice.
         */
        private static final boolean PRE_POST = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        /**
         * Weak keys, so the map does not keep an activity alive.
         */
        private final Map<Activity, Integer> states = new WeakHashMap<>();

        private int state(Activity a) {
            Integer s = states.get(a);
            return s == null ? 0 : s;
        }

        /**
         * Delivers the start and resume pairs that the activity has not yet been seen through, up
         * to needed, and records the higher of the old and needed level. Example: an activity at 0
         * that is being paused (needed 2) gets start, then resume, then its pause; one at STARTED
         * that is being stopped (needed 1) gets nothing extra.
         */
        private void catchUp(Activity a, int needed) {
            if (state(a) < STARTED && needed >= STARTED) {
                for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityStart(a);
                for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityStart(a);
            }
            if (state(a) < RESUMED && needed >= RESUMED) {
                for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityResume(a);
                for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityResume(a);
            }
            // Max keeps a higher level from being lowered when needed is smaller.
            states.put(a, Math.max(state(a), needed));
        }

        /**
         * Replays only when the activity's level is 0, so an activity already started or resumed
         * is not replayed and a repeated call does nothing.
         */
        private void running(Activity a) {
            if (state(a) == 0) {
                // A replayed creation has no saved state, so the Bundle is null.
                beforeCreate(a, null);
                afterCreate(a, null);
                catchUp(a, RESUMED);
            }
        }

        // before hooks

        private void beforeCreate(Activity a, Bundle b) {
            // FragmentLifeCycleHelper hooks the activity only if fragment callbacks are registered
            // at this moment; callbacks registered later miss activities created earlier.
            FragmentLifeCycleHelper.attach(a);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityCreate(a, b);
        }

        private void beforeStart(Activity a) {
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityStart(a);
        }

        private void beforeResume(Activity a) {
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityResume(a);
        }

        private void beforePause(Activity a) {
            // catchUp runs before the pause hooks, so listeners see start and resume before the
            // pause.
            catchUp(a, RESUMED);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityPause(a);
        }

        private void beforeStop(Activity a) {
            catchUp(a, STARTED);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityStop(a);
        }

        private void beforeDestroy(Activity a) {
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.beforeActivityDestroy(a);
        }

        // after hooks

        private void afterCreate(Activity a, Bundle b) {
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityCreate(a, b);
        }

        private void afterStart(Activity a) {
            // Levels are recorded in the after hooks, once the platform step is done, and catchUp
            // compares against them.
            states.put(a, STARTED);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityStart(a);
        }

        private void afterResume(Activity a) {
            states.put(a, RESUMED);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityResume(a);
        }

        private void afterPause(Activity a) {
            // Back to STARTED after a pause, so the following stop needs no catch-up.
            states.put(a, STARTED);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityPause(a);
        }

        private void afterStop(Activity a) {
            // Set to 0 rather than removed, so a restart begins from level 0 and the entry stays
            // until destroy.
            states.put(a, 0);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityStop(a);
        }

        private void afterDestroy(Activity a) {
            // Removed on destroy, dropping the activity's level entirely.
            states.remove(a);
            for (ActivityLifeCycleCallbackAdapter l : LISTENERS) l.afterActivityDestroy(a);
        }

        @Override
        public void onActivityPreCreated(Activity a, Bundle b) {
            beforeCreate(a, b);
        }

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
            // Before API 29 this single callback carries both hooks, before then after.
            if (!PRE_POST) {
                beforeCreate(a, b);
                afterCreate(a, b);
            }
        }

        @Override
        public void onActivityPostCreated(Activity a, Bundle b) {
            afterCreate(a, b);
        }

        @Override
        public void onActivityPreStarted(Activity a) {
            beforeStart(a);
        }

        @Override
        public void onActivityStarted(Activity a) {
            if (!PRE_POST) {
                beforeStart(a);
                afterStart(a);
            }
        }

        @Override
        public void onActivityPostStarted(Activity a) {
            afterStart(a);
        }

        @Override
        public void onActivityPreResumed(Activity a) {
            beforeResume(a);
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (!PRE_POST) {
                beforeResume(a);
                afterResume(a);
            }
        }

        @Override
        public void onActivityPostResumed(Activity a) {
            afterResume(a);
        }

        @Override
        public void onActivityPrePaused(Activity a) {
            beforePause(a);
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (!PRE_POST) {
                beforePause(a);
                afterPause(a);
            }
        }

        @Override
        public void onActivityPostPaused(Activity a) {
            afterPause(a);
        }

        @Override
        public void onActivityPreStopped(Activity a) {
            beforeStop(a);
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (!PRE_POST) {
                beforeStop(a);
                afterStop(a);
            }
        }

        @Override
        public void onActivityPostStopped(Activity a) {
            afterStop(a);
        }

        /**
         * Saving instance state has no adapter hook.
         */
        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        @Override
        public void onActivityPreDestroyed(Activity a) {
            beforeDestroy(a);
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (!PRE_POST) {
                beforeDestroy(a);
                afterDestroy(a);
            }
        }

        @Override
        public void onActivityPostDestroyed(Activity a) {
            afterDestroy(a);
        }
    }
}
