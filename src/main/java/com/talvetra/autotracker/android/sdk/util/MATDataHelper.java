/*
 * Helper that tags event properties before they are sent.
 */
package com.talvetra.autotracker.android.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

public class MATDataHelper {

    /**
     * Marks the properties as collected automatically.
     */
    public static JSONObject appendLibMethodAutoTrack(JSONObject properties) throws JSONException {
        // Changes the passed object and returns it, so calls can be chained; an earlier lib_method
        // value is replaced.
        properties.put("lib_method", "autoTrack");
        return properties;
    }
}
