package com.talvetra.biz.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it; failures are ignored.
     */
    public static void deleteAllFilesSafely(File file) {
        try {
            if (file == null || !file.exists()) {
                return;
            }
            File[] children = file.isDirectory() ? file.listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    deleteAllFilesSafely(child);
                }
            }
            file.delete();
        } catch (Exception ignored) {
        }
    }
}
