package com.talvetra.mdp.netlib.http;

import android.util.Log;

/**
 * Writes HTTP log lines to logcat under the tag "HttpLogger".
 */
public class HttpLogger implements okhttp3.logging.HttpLoggingInterceptor.Logger {

    public static HttpLoggingInterceptor create() {
        return new HttpLoggingInterceptor(new HttpLogger());
    }

    @Override
    public void log(String message) {
        Log.d("HttpLogger", message);
    }
}
