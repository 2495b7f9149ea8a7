package com.talvetra.autotracker.android.sdk.util;

import android.app.Activity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MATUtils {

    /**
     * Copies every key of source into dest, replacing values of the same key.
     */
    public static void mergeJSONObject(JSONObject source, JSONObject dest) {
        if (source == null || dest == null) {
            return;
        }
        try {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                dest.put(key, source.get(key));
            }
        } catch (JSONException e) {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * The page id of an Activity: its canonical class name, the same id clicks on it carry.
     */
    public static String getScreenUrl(Activity activity) {
        String name = activity.getClass().getCanonicalName();
        return name != null ? name : activity.getClass().getName();
    }
}
