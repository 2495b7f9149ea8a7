/*
 * Shared static state that Rifle's classes read: app context, process name, user strategy, crash
 * directory, build flags, app id, and the common info copied into each crash report.
 */
package com.mm.rifle;

import android.content.Context;

import com.mm.radar.VersionType;

import java.io.File;

/**
 * Rifle's process-wide state, filled in by Rifle.init.
 */
public class Global {
    public static volatile boolean isInitialized;
    public static Context context;
    public static String curProcessName;
    public static UserStrategy strategy;
    public static File crashHomeDir;
    public static VersionType versionType;
    public static boolean debuggable;
    public static String appId;
    public static final CommonInfo commonInfo = new CommonInfo();
}
