package com.mm.rifle;

/**
 * Tells whether the app is in the foreground when a crash is recorded.
 */
public interface IAppForeground {
    boolean isForeground();
}
