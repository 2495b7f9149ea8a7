/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves: asks the platform for
 * runtime permissions through the Activity and reports each permission's real state afterwards. The
 * system's answer is read when the Activity comes back to the front after the permission dialog. Without
 * an Activity nothing can be asked, and the current state is reported.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {

    private static final int REQUEST_CODE = 0x4850;

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        Activity activity = findActivity(context);
        if (activity == null) {
            report(null, callback);
            return;
        }
        activity.runOnUiThread(() -> {
            List<String> denied = denied();
            if (denied.isEmpty()) {
                report(activity, callback);
                return;
            }
            Application application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity resumed) {
                    if (resumed != activity) return;
                    application.unregisterActivityLifecycleCallbacks(this);
                    report(activity, callback);
                }

                @Override
                public void onActivityDestroyed(Activity destroyed) {
                    if (destroyed == activity) application.unregisterActivityLifecycleCallbacks(this);
                }

                @Override
                public void onActivityCreated(Activity a, Bundle state) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle state) {
                }
            });
            // Asks straight through Activity.requestPermissions and reads the answer on the next
            // resume. XXPermissions itself asks through a hidden Fragment and takes the result
            // from onRequestPermissionsResult.
            activity.requestPermissions(denied.toArray(new String[0]), REQUEST_CODE);
        });
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        }
        return denied;
    }

    private void report(Activity activity, OnPermissionCallback callback) {
        List<String> denied = denied();
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) {
            boolean doNotAskAgain = activity != null;
            for (String permission : denied) {
                if (activity != null && activity.shouldShowRequestPermissionRationale(permission)) doNotAskAgain = false;
            }
            callback.onDenied(denied, doNotAskAgain);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
