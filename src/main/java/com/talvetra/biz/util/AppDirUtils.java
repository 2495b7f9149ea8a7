package com.talvetra.biz.util;

import com.talvetra.mmutil.app.AppContext;

import java.io.File;

public class AppDirUtils {

    /**
     * The app's cache folder for images (compressed uploads), made if missing.
     */
    public static File getCatchImage() {
        File dir = new File(AppContext.getContext().getCacheDir(), "image");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
