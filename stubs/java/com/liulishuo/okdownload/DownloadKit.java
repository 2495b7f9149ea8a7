/*
 * Stand-in for the OkDownload fork's report hook (the fork cannot be had): the download engine reports
 * retries and CDN switches to the callback the app sets.
 */
package com.liulishuo.okdownload;

public class DownloadKit {

    public interface ReportCallback {
        void report(String tag, String message);
    }

    private static volatile ReportCallback callback;

    public static void setCallback(ReportCallback reportCallback) {
        callback = reportCallback;
    }

    static void report(String tag, String message) {
        ReportCallback c = callback;
        if (c != null) c.report(tag, message);
    }
}
