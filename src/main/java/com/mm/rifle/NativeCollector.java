package com.mm.rifle;

import com.mm.rifle.symbols.SystemSymbolsUploader;

import java.io.File;

/**
 * Native crash capture, done by the maker's native library: it installs the signal handlers and
 * writes native crash reports ("native*" files) into the crash directory. Without the library,
 * capture stays off and the test crashes do nothing.
 */
public class NativeCollector {
    private static final String LIB_NAME = "rifle";

    private static volatile boolean loaded;

    public static synchronized void init() {
        if (loaded) return;
        UserStrategy strategy = Global.strategy;
        try {
            if (strategy.getLibraryLoader() != null) {
                strategy.getLibraryLoader().loadLibrary(LIB_NAME);
            } else {
                System.loadLibrary(LIB_NAME);
            }
            nativeInit(Global.crashHomeDir.getAbsolutePath(), strategy.isNativePrintOtherThread(),
                    strategy.isPrintLogcatForNativeCrash());
        } catch (UnsatisfiedLinkError e) {
            CrashLog.e("native collector off, native library missing: " + e.getMessage());
            return;
        }
        loaded = true;
        File[] nativeCrashes = Global.crashHomeDir.listFiles((dir, name) -> name.startsWith("native"));
        if (nativeCrashes != null && nativeCrashes.length > 0) {
            RifleSharePreference.setHappenNativeCrash();
        }
        SystemSymbolsUploader.getInstance().init();
    }

    public static void testNativeCrash() {
        testCrash(false);
    }

    public static void testNativeThreadCrash() {
        testCrash(true);
    }

    private static void testCrash(boolean inThread) {
        if (!loaded) {
            CrashLog.e("native collector off, no test native crash");
            return;
        }
        nativeTestCrash(inThread);
    }

    private static native void nativeInit(String crashDir, boolean printOtherThread, boolean printLogcat);

    private static native void nativeTestCrash(boolean inThread);
}
