/*
 * Reads the context's display metrics into a small JSON object with the pixel width and height,
 * the float density scale and the integer dpi.
 */
package com.talvetra.obvavio.device;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen size and density.
 */
public class ScreenHelper {

    public static JSONObject getScreenInfo(Context context) throws JSONException {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        info.put("width", dm.widthPixels);
        info.put("height", dm.heightPixels);
        info.put("density", dm.density);
        info.put("dpi", dm.densityDpi);
        return info;
    }
}
