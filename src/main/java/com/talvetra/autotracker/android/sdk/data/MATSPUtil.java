/*
 * Wraps the private preferences file "mat_sp" in a lazily created singleton shared by the
 * tracker's callers.
 */
package com.talvetra.autotracker.android.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's preferences. getString gives "" for an absent key, never null.
 */
public class MATSPUtil {
    private static volatile MATSPUtil sInstance;
    private final SharedPreferences mPrefs;

    private MATSPUtil(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("mat_sp", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field; the application context is taken, so no
     * Activity is held.
     */
    public static MATSPUtil getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MATSPUtil.class) {
                if (sInstance == null) {
                    sInstance = new MATSPUtil(context);
                }
            }
        }
        return sInstance;
    }

    public String getString(String key) {
        return mPrefs.getString(key, "");
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        // apply() writes to disk in the background, while a read right after already sees the new
        // value in memory.
        mPrefs.edit().putString(key, value).apply();
    }

    public void removeSP(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
