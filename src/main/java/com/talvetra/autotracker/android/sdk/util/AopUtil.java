package com.talvetra.autotracker.android.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import org.json.JSONObject;

public class AopUtil {

    /**
     * The Activity behind the context, or else behind the view's root; null if there is none.
     */
    public static Activity getActivityFromContext(Context context, View view) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (view != null && view.getRootView() != view) {
            return getActivityFromContext(view.getRootView().getContext(), null);
        }
        return null;
    }

    /**
     * The view's resource entry name, e.g. "btn_buy", or "" for a view without an id.
     */
    public static String getViewId(View view) {
        try {
            if (view.getId() != View.NO_ID) {
                return view.getResources().getResourceEntryName(view.getId());
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return "";
    }

    /**
     * The page's screen name and title.
     */
    public static JSONObject buildTitleNoAutoTrackerProperties(Activity activity) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("screen_name", MATUtils.getScreenUrl(activity));
            CharSequence title = activity.getTitle();
            if (title != null) {
                properties.put("title", title.toString());
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return properties;
    }
}
