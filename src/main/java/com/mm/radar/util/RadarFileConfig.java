package com.mm.radar.util;

import com.mm.radar.ApmGlobals;

import java.io.File;

/**
 * Radar's files, all under filesDir/radar: the log home dir (the JSON log file and the stack dir,
 * zipped together at upload; the uploader renames the home dir away and writes the archives beside
 * it) and the ANR cache dir.
 */
public class RadarFileConfig {

    private static File rootDir() {
        return new File(ApmGlobals.Instance.getApmGlobals().context.getFilesDir(), "radar");
    }

    public static File getLogHomeDir() {
        return mkdirs(new File(rootDir(), "log"));
    }

    public static File getLogStorageFile() {
        return new File(getLogHomeDir(), "radar_log.json");
    }

    public static File getStackDir() {
        return mkdirs(new File(getLogHomeDir(), "stack"));
    }

    public static File getANRCacheDir() {
        return mkdirs(new File(rootDir(), "anr_cache"));
    }

    /**
     * After an upload: removes the cached ANR working files. The log file itself went with the
     * renamed home dir, and the file at its path holds only logs written since.
     */
    public static void clearCacheFile() {
        RadarIOUtils.deleteDir(getANRCacheDir());
    }

    private static File mkdirs(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
