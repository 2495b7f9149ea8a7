/*
 * Flattens a JSONObject into a map of strings for callers that need plain key-value pairs.
 */
package com.talvetra.autotracker.android.sdk.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JSONUtils {

    /**
     * Top-level keys only; nested values become their JSON text.
     */
    public static Map<String, String> json2Map(JSONObject json) {
        // A HashMap, so the JSON's key order is not kept.
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null becomes the string "null" through String.valueOf.
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map;
    }
}
