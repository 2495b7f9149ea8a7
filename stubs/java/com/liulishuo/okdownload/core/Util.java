/*
 * Stand-in for OkDownload's log hook (the maker's OkDownload fork cannot be had): the engine's log
 * lines go to the logger the app sets.
 */
package com.liulishuo.okdownload.core;

public class Util {

    public interface Logger {
        void e(String tag, String msg, Exception e);

        void w(String tag, String msg);

        void d(String tag, String msg);

        void i(String tag, String msg);
    }

    private static volatile Logger logger;

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static void d(String tag, String msg) {
        Logger l = logger;
        if (l != null) l.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Logger l = logger;
        if (l != null) l.w(tag, msg);
    }
}
