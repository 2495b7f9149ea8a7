/*
 * Loads a native library by trying three routes in order, stopping at the first that succeeds:
 * System.loadLibrary by name, System.load from a path under the app's data directory, and finally
 * ReLinker. The application context needed by the last two is fetched reflectively from
 * ActivityThread.currentApplication and cached in a static field.
 */
package com.talvetra.utils.tools;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 
 * 功能:
 * 增强版的libaray加载器。 使用了第三方库relinker进行辅助加载动态库。
 * 当使用系统方法加载失败时自动使用relinker辅助加载,以防入口context为null时仍然能完成so库加载。
 *
 */
public class LibraryLoader {
    private static Context appContext;

    public static void loadLibrary(String libraryName) {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            // If reflection fails, appContext keeps its previous value, which is null on first
            // use, and loading still proceeds. The context-based load then returns false, and
            // ReLinker receives that same context.
            appContext = ((Application) method.invoke(null, (Object[]) null)).getApplicationContext();
        } catch (Exception e) {

        }
        loadLibrary(appContext, libraryName);
    }

    private static void loadLibrary(Context context, String libraryName) {
        if (load(libraryName)) {
            return;
        }
        if (load(context, libraryName)) {
            return;
        }
        // Reached only when both earlier attempts returned false. Unlike them, any exception
        // thrown here propagates to the caller.
        ReLinker.loadLibrary(context, libraryName);
    }

    private static boolean load(String libraryName) {
        boolean result = false;
        if(TextUtils.isEmpty(libraryName)){
            return result;
        }
        try {
            System.loadLibrary(libraryName);
            result = true;
        } catch (Throwable e) {

        }
        return result;
    }

    private static boolean load(Context context, String libraryName){
        boolean result = false;
        if (context == null || TextUtils.isEmpty(libraryName)){
            return result;
        }
        try {
            // For example, dataDir "/data/data/pkg" with name "foo" gives
            // "/data/data/pkg/lib/libfoo.so".
            String libDir = context.getApplicationInfo().dataDir+"/lib";
            System.load(libDir + File.separator + "lib"+libraryName+".so");
            result = true;
        }catch (Throwable e){}
        return result;
    }
}
