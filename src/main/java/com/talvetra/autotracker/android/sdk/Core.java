package com.talvetra.autotracker.android.sdk;

/**
 * Holds the project scheme, the key under which the tracker server keeps this app's element
 * config and which events carry as app_name.
 */
public class Core {
    private static final Core INSTANCE = new Core();

    public volatile String schemeName;

    public static Core getInstance() {
        return INSTANCE;
    }
}
