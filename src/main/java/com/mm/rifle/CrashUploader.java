package com.mm.rifle;

import java.io.File;

/**
 * Uploads the crash reports stored under the crash directory; each one the server takes is deleted.
 */
public class CrashUploader {
    public static void handleLocalFiles() {
        ThreadUtils.execute(() -> {
            File[] files = Global.crashHomeDir.listFiles((dir, name) -> !name.endsWith(".tmp"));
            if (files == null) return;
            for (File file : files) {
                if (RifleApi.uploadCrash(file)) {
                    file.delete();
                } else {
                    CrashLog.e("crash upload failed, kept for the next start: " + file.getName());
                }
            }
        });
    }
}
