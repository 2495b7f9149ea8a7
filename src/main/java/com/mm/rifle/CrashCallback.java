package com.mm.rifle;

/**
 * Told of each crash or reported exception once it is stored.
 */
public interface CrashCallback {
    void onCrash(Thread thread, Throwable throwable);
}
