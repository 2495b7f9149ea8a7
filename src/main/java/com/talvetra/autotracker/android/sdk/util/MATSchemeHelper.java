/*
 * Handles deep-link intents that start visual tracking. It first makes sure the SDK is enabled and
 * initialized, then reads the intent's URI. If the host is report.com, the report_id and type
 * query parameters decide which dialog to show. The intent data is then cleared, so a later call
 * with the same intent finds no URI and does nothing.
 */
package com.talvetra.autotracker.android.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talvetra.autotracker.android.sdk.MATAPIEmptyImplementation;
import com.talvetra.autotracker.android.sdk.MomoAutoTrackerAPI;
import com.talvetra.autotracker.android.sdk.dialog.MATDialogUtils;

public class MATSchemeHelper {
    private static final String TAG = "SASchemeUtil";


    public static void handleSchemeUrl(Activity context, Intent intent) {
        //先判断sdk是否停用，是否进行过初始化，如果都没有，这不能进行连接可视化埋点的服务
        if (MomoAutoTrackerAPI.isSDKDisabled()) {
            MATLog.i(TAG, "SDK is disabled,scan code function has been turned off");
            return;
        }

        // An empty implementation from sharedInstance means the SDK has not been initialized.
        if (MomoAutoTrackerAPI.sharedInstance() instanceof MATAPIEmptyImplementation) {
            MATLog.i(TAG, "SDK is not init");
            return;
        }


        try {
            Uri uri = null;
            // A null context or intent leaves uri null, so nothing is shown.
            if (context != null && intent != null) {
                uri = intent.getData();
            }

            if (uri != null) {
                MomoAutoTrackerAPI.sharedInstance();
                if ("report.com".equals(uri.getHost())) {
                    String reportId = uri.getQueryParameter("report_id");
                    String type = uri.getQueryParameter("type");
                    String scheme = uri.getScheme();
                    if (!TextUtils.isEmpty(reportId)) {
                        // A report.com link carrying report_id=7 and no type opens the tracking
                        // dialog; adding any non-empty type goes to registration validation
                        // instead.
                        if (type == null || type.isEmpty()) {
                            MATDialogUtils.showOpenVisualizedAutoTrackDialog(context, reportId, scheme);
                        } else {
                            MATDialogUtils.validateRegisterInfo(context, reportId, scheme);
                        }
                    } else {
                        // A missing or empty report_id shows an error dialog, and the intent is
                        // still cleared below.
                        MATDialogUtils.showDialog(context, "report_id为空");
                    }
                    intent.setData(null);
                }
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }


    /**
     * Compares the "project" query parameter of the given string, parsed as a URI, with that of
     * the configured server URL. For example, "x?project=demo" against a server URL ending in
     * "?project=demo" gives true. If either side lacks the parameter, the result is false even
     * when both are empty.
     */
    private static boolean checkProjectIsValid(String projectId) {
        String serverURL = MomoAutoTrackerAPI.sharedInstance().getServerUrl();
        String uriProject = null;
        String configServerProject = null;
        if (!TextUtils.isEmpty(projectId)) {
            Uri debugUri = Uri.parse(projectId);
            if (debugUri != null) {
                uriProject = debugUri.getQueryParameter("project");
            }
        }

        if (!TextUtils.isEmpty(serverURL)) {
            Uri uri = Uri.parse(serverURL);
            if (uri != null) {
                configServerProject = uri.getQueryParameter("project");
            }
        }

        return !TextUtils.isEmpty(uriProject) && !TextUtils.isEmpty(configServerProject) && TextUtils.equals(uriProject, configServerProject);

    }


}
