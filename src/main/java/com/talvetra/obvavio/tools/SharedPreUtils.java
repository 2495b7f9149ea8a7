package com.talvetra.obvavio.tools;

import android.content.Context;

/**
 * The device-data SDK's SharedPreferences helper, plus a read through a given context.
 */
public class SharedPreUtils extends com.talvetra.utils.tools.SharedPreUtils {

    public static String getString(Context context, String sharedName, String key) {
        Context ctx = context != null ? context : MContext.getContext();
        try {
            return ctx.getSharedPreferences(sharedName, Context.MODE_PRIVATE).getString(key, null);
        } catch (Exception e) {
            return null;
        }
    }
}
