package com.talvetra.mmutil.app;

import android.content.Context;

/**
 * Holds the application context for the libraries that have no context of their own.
 */
public class AppContext {

    public static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
