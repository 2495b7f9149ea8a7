/*
 * Exposes one lazily created instance that reads the id from a private preferences file and
 * creates and stores it the first time it is asked for.
 */
package com.talvetra.autotracker.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made once per installation and kept in preferences.
 */
public class UUIDManager {
    private static volatile UUIDManager sInstance;
    private final SharedPreferences mPrefs;

    private UUIDManager(Context context) {
        // The application context is used so the singleton does not hold an Activity that passed
        // in its own context.
        mPrefs = context.getApplicationContext().getSharedPreferences("mat_uuid", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked on the volatile field; only the first call's context is used, and later
     * contexts are ignored.
     */
    public static UUIDManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UUIDManager.class) {
                if (sInstance == null) {
                    sInstance = new UUIDManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Synchronized so that two first callers cannot each generate and store a different id. apply
     * writes to disk later, but the in-memory value is visible at once.
     */
    public synchronized String getUUID() {
        String uuid = mPrefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            mPrefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
