package com.mm.rifle;

/**
 * Default foreground state, kept by AppEventListener from the app's page events.
 */
public class AppForegroundImpl implements IAppForeground {
    public static final AppForegroundImpl INSTANCE = new AppForegroundImpl();

    volatile boolean foreground;

    @Override
    public boolean isForeground() {
        return foreground;
    }
}
