package com.talvetra.autotracker.android.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.talvetra.autotracker.android.sdk.util.MATLog;

import org.json.JSONObject;

/**
 * The object H5 pages see as window.Momo_App_Report_Sdk_Bridge. A page reports an event with
 * trackEvent('{"event_type":"MC","event_name":"buy","page_name":"shop","kwargs":{...}}'), and the
 * event goes the same way as the app's own point events.
 */
public class AppWebViewInterface {
    private static final String TAG = "AppWebViewInterface";

    private final Context mContext;

    /** The WebView itself is not needed: the page names its own events. */
    public AppWebViewInterface(Context context, View webView) {
        mContext = context;
    }

    @JavascriptInterface
    public void trackEvent(String event) {
        try {
            JSONObject json = new JSONObject(event);
            JSONObject kwargs = json.optJSONObject("kwargs");
            MomoAutoTrackerHelper.checkSdkConfigWithPointEvent(mContext, json.optString("event_type"),
                    json.optString("event_name"), json.optString("page_name"),
                    kwargs != null ? kwargs : new JSONObject());
        } catch (Exception e) {
            MATLog.i(TAG, "H5 event dropped: " + e);
        }
    }
}
