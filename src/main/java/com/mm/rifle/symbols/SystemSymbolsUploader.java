/*
 * Uploads symbol information for a fixed list of system native libraries, at most once per
 * library, through a process-wide singleton. init schedules one job five seconds later on the main
 * looper, which then moves the work onto ThreadUtils so the native read and network calls run off
 * the main thread. The job goes on only on wifi after a recorded native crash, reads symbols
 * natively for libraries not yet recorded and present on disk, asks the server which still need
 * uploading, then uploads those. The shared-preference set of library names is the shared state
 * that keeps later runs from repeating work.
 */
package com.mm.rifle.symbols;

import android.os.Handler;
import android.os.Looper;

import com.mm.rifle.CrashLog;
import com.mm.rifle.Global;
import com.mm.radar.util.NetworkUtil;
import com.mm.rifle.RifleApi;
import com.mm.rifle.RifleSharePreference;
import com.mm.rifle.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemSymbolsUploader {

    /**
     * Holder idiom: the instance is created only when getInstance first touches Holder, and class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        private static final SystemSymbolsUploader Instance = new SystemSymbolsUploader();
    }

    /**
     * Reads the symbols info (lib name, uuid) of the given system libraries natively.
     */
    private native Symbols[] getUUID(String ...systemLibs);

    private static final String XCC_UTIL_LIBC                 = "/system/lib/libc.so";
    private static final String XCC_UTIL_LIBCPP               = "/system/lib/libc++.so";
    private static final String XCC_UTIL_LIBART               = "/system/lib/libart.so";
    private static final String XCC_UTIL_GLESV2               = "/system/vendor/lib/egl/libGLESv2_adreno.so";
    private static final String XCC_UTIL_LIBART_APEX          = "/apex/com.android.runtime/lib/libart.so";
    private static final String XCC_UTIL_LIBCPP_APEX          = "/apex/com.android.runtime/lib/libc++.so";
    private static final String XCC_UTIL_LIBC_APEX            = "/apex/com.android.runtime/lib/bionic/libc.so";

    /**
     * Both the older /system paths and the APEX runtime paths are listed because a given device
     * may have only one of them; missing ones are dropped later by the file existence check.
     */
    private static final String[] SYSTEM_LIBS_ARRAY = {
            XCC_UTIL_LIBC,
            XCC_UTIL_LIBCPP,
            XCC_UTIL_LIBART,
            XCC_UTIL_GLESV2,
            XCC_UTIL_LIBC_APEX,
            XCC_UTIL_LIBCPP_APEX,
            XCC_UTIL_LIBART_APEX,
    };

    private SystemSymbolsUploader() {}

    public static SystemSymbolsUploader getInstance() {
        return Holder.Instance;
    }

    /**
     * Makes repeated init calls schedule the upload job only once per process.
     */
    private boolean isInit;

    public void init() {
        if (isInit) {
            return ;
        }
        isInit = true;

        // The post is delayed by 5000 ms on the main looper, and the body only hands off to a
        // background executor.
        Handler handler = new Handler(Looper.getMainLooper());
        // 延迟进行符号表获取及上报
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!"wifi".equals(NetworkUtil.getNetwork(Global.context))) {
                                // 只有wifi情况下，才会上报
                                return ;
                            }

                            if (!RifleSharePreference.happenNativeCrash()) {
                                // 只有发生过native crash才上报系统库
                                return ;
                            }

                            Symbols[] symbolsArray = buildSystemSymbolsInfo();
                            if (null == symbolsArray) {
                                CrashLog.d("symbolsArray: null");
                                return ;
                            }

                            // A null result means the check itself failed, while an empty array
                            // means the server already has every library sent.
                            Symbols[] symbolsArrayNeedUpload = RifleApi.checkSystemSymbolsIsUpload(symbolsArray);
                            if (symbolsArrayNeedUpload == null) {
                                CrashLog.d("check system symbols error");
                                return ;
                            }
                            CrashLog.d("checkSystemSymbolsIsUpload: result: %s", Arrays.toString(symbolsArrayNeedUpload));
                            // Libraries the server already has are recorded now, before the
                            // upload, so they are skipped next time even if the upload fails.
                            updateLocalPreference(symbolsArray, symbolsArrayNeedUpload);

                            if (symbolsArrayNeedUpload.length == 0) {
                                // 无需上传
                                return ;
                            }

                            Symbols[] uploaded = RifleApi.uploadSystemSymbols(symbolsArrayNeedUpload);
                            CrashLog.d("uploaded: %s", Arrays.toString(uploaded));
                            // Only what the upload call returns is recorded, so libraries that
                            // failed to upload stay unrecorded and are tried again on a later run.
                            updateLocalPreference(uploaded);
                        } catch (Throwable throwable) {
                            // Catching Throwable keeps any failure here, including native errors,
                            // inside this background task.
                            CrashLog.printErrStackTrace(throwable);
                        }
                    }
                });
            }
        }, 5000);
    }

    /**
     * Records the libraries of original that are not in check. Example: original A, B, C and check
     * B records A and C; an empty check records all three; a check as long as original records
     * nothing and waits for the upload result.
     */
    private void updateLocalPreference(Symbols[] original, Symbols[] check) {
        if (original == null || check == null) {
            return;
        }
        if (check.length == 0) {
            // 全部已经存在直接put  不需要的不put
            updateLocalPreference(original);
        } else if (check.length == original.length) {
            // 都需要上传，等上传结果再put
            return;
        } else {
            List<Symbols> difference = new ArrayList<>();
            for (Symbols symbols : original) {
                boolean removed = false;
                for (Symbols checkSymbols : check) {
                    // Matching is by uuid; an original entry with a null uuid never matches, so it
                    // lands in the recorded set.
                    if (compare(symbols.getUuid(),checkSymbols.getUuid())) {
                        // 仍需上传
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    // 补集，需要put的只有这些
                    difference.add(symbols);
                }
            }
            if (difference.isEmpty()) {
                return;
            }
            updateLocalPreference(difference.toArray(new Symbols[0]));
        }

    }

    private boolean compare(String s1, String s2) {
        return s1 != null && s1.equals(s2);
    }

    /**
     * Returns null when the native read returns null; otherwise every entry gets its short name
     * and type 2 before being returned.
     */
    private Symbols[] buildSystemSymbolsInfo() {
        String[] needUploadLibArray = getSystemLibsWhichNeedUpload();
        Symbols[] symbolsArray = getUUID(needUploadLibArray);
        if (symbolsArray == null) {
            return null;
        }

        for (Symbols symbols : symbolsArray) {
            String libName = symbols.getLibName();
            // Keeps only the part after the last slash, so
            // "/apex/com.android.runtime/lib/bionic/libc.so" becomes "libc.so".
            symbols.setSimpleLibName(libName.substring(libName.lastIndexOf("/") + 1));
            symbols.setType(2);
        }
        return symbolsArray;
    }

    /**
     * Returns candidate paths that are neither recorded as uploaded nor missing on disk; a null
     * saved set means nothing is excluded as uploaded.
     */
    private String[] getSystemLibsWhichNeedUpload() {
        Set<String> alreadyUpload = RifleSharePreference.getUploadSymbols();

        List<String> list = new ArrayList<>();
        for (String systemLib : SYSTEM_LIBS_ARRAY) {
            if (alreadyUpload != null && alreadyUpload.contains(systemLib)) {
                // 上传过，本地有记录
                continue ;
            }

            list.add(systemLib);
        }

        // 最后还要过滤一下不存在的system lib
        for (int i = list.size() - 1; i >= 0; i--) {
            String lib = list.get(i);
            if (!new File(lib).exists()) {
                CrashLog.d("system lib: %s do not exits", lib);
                list.remove(i);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Adds each library name to the saved set and writes it back only if at least one name was
     * new, so an unchanged set causes no write.
     */
    private void updateLocalPreference(Symbols[] symbolsArray) {
        if (symbolsArray == null || symbolsArray.length == 0) {
            return ;
        }
        Set<String> local = RifleSharePreference.getUploadSymbols();
        if (local == null) {
            local = new HashSet<>();
        }

        boolean changed = false;
        for (Symbols symbols : symbolsArray) {
            boolean isReallyNeed = local.add(symbols.getLibName());
            if (isReallyNeed) {
                CrashLog.d("updateLocalPreference: %s", symbols.getLibName());
            }
            // 只有新加入的lib才算有修改，set的add如果已经有这个了就不会加了
            changed = changed || isReallyNeed;
        }

        // 有变化才save
        if (changed) {
            RifleSharePreference.saveUploadSymbols(local);
        }
    }
}
