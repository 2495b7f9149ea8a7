/*
 * Stores the app's string settings in one private preferences file, looked up through the global
 * app context on every call.
 */
package com.talvetra.biz.util.kv;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvetra.mmutil.app.AppContext;

/**
 * Key-value store of the app, kept in the app's SharedPreferences.
 */
public class KVDelegate {
    private static final String FILE_NAME = "kv_delegate";
    private static final KVDelegate INSTANCE = new KVDelegate();

    public static KVDelegate getInstance() {
        return INSTANCE;
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /**
     * apply updates the in-memory values at once and writes the file in the background, so a read
     * right after a save sees the new value.
     */
    public void save(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Fetched on each call; Android caches the preferences object for each file name, so this
     * stays cheap.
     */
    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
