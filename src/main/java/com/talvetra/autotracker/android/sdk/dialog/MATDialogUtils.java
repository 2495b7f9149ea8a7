/*
 * A visual-tracking link leads down one of two paths. showOpenVisualizedAutoTrackDialog asks the
 * user and, on confirmation, starts the session, the float monitor and the float service.
 * validateRegisterInfo posts the device's registration and reports the server's answer through
 * showDialog. showDialog posts to the UI thread, so it can be called from the HTTP callbacks.
 */
package com.talvetra.autotracker.android.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.talvetra.autotracker.android.sdk.Core;
import com.talvetra.autotracker.android.sdk.floatwindow.FloatActionController;
import com.talvetra.autotracker.android.sdk.floatwindow.FloatMonitor;
import com.talvetra.autotracker.android.sdk.util.AutoTrackHttpConstant;
import com.talvetra.autotracker.android.sdk.util.MATHttpUtil;
import com.talvetra.autotracker.android.sdk.util.UUIDManager;
import com.talvetra.autotracker.android.sdk.visual.VisualizedAutoTrackService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dialogs of the visual-tracking deep link (scheme://report.com?report_id=...[&type=...]).
 */
public class MATDialogUtils {

    /**
     * The SDK's own activities are left out of page and app-start tracking.
     */
    public static boolean isSchemeActivity(Activity activity) {
        // A prefix match on the class name, so any class under that package, nested ones included,
        // counts.
        return activity.getClass().getName().startsWith("com.talvetra.autotracker.");
    }

    /**
     * On "Connect" the visual-tracking session for reportId starts and the float window shows;
     * tapping the float window ends both.
     */
    public static void showOpenVisualizedAutoTrackDialog(final Activity activity, final String reportId, String scheme) {
        new AlertDialog.Builder(activity)
                .setTitle("Visual tracking")
                .setMessage("Connect to report " + reportId + "?")
                .setPositiveButton("Connect", (dialog, which) -> {
                    // Connect runs three steps in order: the session for reportId, the monitor
                    // registered on the Application, then the float service. The last step may
                    // open the overlay permission page instead.
                    VisualizedAutoTrackService.getInstance().start(reportId);
                    FloatMonitor.get().register(activity.getApplication());
                    FloatActionController.getInstance().startMonkServer(activity);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Registers this device (its tracker UUID) for reportId with the tracker server and shows the
     * answer.
     */
    public static void validateRegisterInfo(final Activity activity, String reportId, String scheme) {
        Map<String, String> params = new HashMap<>();
        params.put("reportId", reportId);
        params.put("deviceId", UUIDManager.getInstance(activity).getUUID());
        // String.valueOf sends the text "null" when schemeName has not been set.
        params.put("projectScheme", String.valueOf(Core.getInstance().schemeName));
        new MATHttpUtil().post(AutoTrackHttpConstant.validateRegistration(), params, new MATHttpUtil.AutoTrackHttpCallBack() {
            @Override
            public void onFail(String errStr) {
                showDialog(activity, "Registration failed: " + errStr);
            }

            @Override
            public void onSuccess(String retMsg) {
                JSONObject result;
                // A reply that is not JSON becomes an empty object, so optBoolean("data") is false
                // and the raw reply is shown as the message.
                try {
                    result = new JSONObject(retMsg);
                } catch (Exception e) {
                    result = new JSONObject();
                }
                showDialog(activity, result.optBoolean("data")
                        ? "Device registered for report " + reportId
                        : "Registration failed: " + result.optString("msg", retMsg));
            }
        });
    }

    public static void showDialog(final Activity activity, final String message) {
        // Posted to the UI thread because the HTTP callbacks call this. A finishing Activity is
        // skipped so that no dialog is attached to a closing window.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
            }
        });
    }
}
