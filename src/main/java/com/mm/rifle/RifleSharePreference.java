package com.mm.rifle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Rifle's saved flags: whether a native crash happened, and which system libraries' symbols were
 * uploaded.
 */
public class RifleSharePreference {
    private static final String KEY_NATIVE_CRASH = "happen_native_crash";
    private static final String KEY_UPLOAD_SYMBOLS = "upload_symbols";

    private static SharedPreferences preferences() {
        return Global.context.getSharedPreferences("rifle_configs", Context.MODE_PRIVATE);
    }

    public static boolean happenNativeCrash() {
        return preferences().getBoolean(KEY_NATIVE_CRASH, false);
    }

    static void setHappenNativeCrash() {
        preferences().edit().putBoolean(KEY_NATIVE_CRASH, true).apply();
    }

    /**
     * A copy the caller may change; null when nothing was saved.
     */
    public static Set<String> getUploadSymbols() {
        Set<String> saved = preferences().getStringSet(KEY_UPLOAD_SYMBOLS, null);
        return saved == null ? null : new HashSet<>(saved);
    }

    public static void saveUploadSymbols(Set<String> libs) {
        preferences().edit().putStringSet(KEY_UPLOAD_SYMBOLS, libs).apply();
    }
}
