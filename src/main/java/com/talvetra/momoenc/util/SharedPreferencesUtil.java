/*
 * Thin wrapper over one named SharedPreferences file opened in multi-process mode. Each
 * getInstance call builds a new wrapper. Writes use commit, so they are synchronous, and every
 * operation logs and swallows exceptions.
 */
package com.talvetra.momoenc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galravan.mdlog.MDLog;
import com.talvetra.momoenc.config.HttpConfigs;

public class SharedPreferencesUtil {

    private SharedPreferences preferences;

    private static final String FILE_NAME = "preference";

    private SharedPreferencesUtil(Context context, String name) {
        // MODE_MULTI_PROCESS makes the platform check for changes written by other processes when
        // the preferences are obtained.
        preferences = context.getSharedPreferences(name,
                Context.MODE_MULTI_PROCESS);

    }

    public static SharedPreferencesUtil getInstance(Context context, String name) {
        return new SharedPreferencesUtil(context, name);
    }

    /**
     * commit blocks until the value is written; failures are logged and not thrown, so callers
     * cannot tell whether the write happened.
     */
    public void putValue(String key, String value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            MDLog.printErrStackTrace(HttpConfigs.TAG, e);
        }
    }

    public void remove(String key) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            MDLog.printErrStackTrace(HttpConfigs.TAG, e);
        }
    }

    /**
     * Returns def when the key is missing or the read throws, for example a ClassCastException
     * when a non-string value is stored under the key.
     */
    public String get(String key, String def) {
        try {
            return preferences.getString(key, def);
        } catch (Exception e) {
            MDLog.printErrStackTrace(HttpConfigs.TAG, e);
        }
        return def;
    }

    /**
     * Removes every key in this named file only, and commits synchronously.
     */
    public void clear() {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            MDLog.printErrStackTrace(HttpConfigs.TAG, e);
        }
    }
}
