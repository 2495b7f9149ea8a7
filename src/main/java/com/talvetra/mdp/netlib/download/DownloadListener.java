/*
 * Callbacks for one download's lifecycle; only onDownloadSuccess must be implemented, the rest
 * default to no-ops.
 */
package com.talvetra.mdp.netlib.download;

public interface DownloadListener {
    default void onDownloadStart(String downloadUrl, long contentLength) {
    }

    void onDownloadSuccess(String downloadUrl, String filePath, long size);

    default void onDownloadProgress(String downloadUrl, int percent, long total, long offset) {}

    /**
     * 底层有下载文件的操作.
     */
    default void onDownloading(String downloadUrl) {};

    /**
     * Two failure overloads exist, so an implementer may need to override both.
     */
    default void onDownloadFail(Exception e) {
    }

    default void onDownloadFail(String downloadUrl) {
    }
}
