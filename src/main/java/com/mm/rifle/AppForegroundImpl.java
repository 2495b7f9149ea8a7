package com.mm.rifle;

import android.app.ActivityManager;

/**
 * Default foreground check: asks the system for this process's importance, so it is right even for
 * activities started before Rifle.
 */
public class AppForegroundImpl implements IAppForeground {
    public static final AppForegroundImpl INSTANCE = new AppForegroundImpl();

    @Override
    public boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
