/*
 * Turns the log directory into one gzip archive and uploads it. Inside DataSyncHelper.syncDo, the
 * same call the writers use, it checks that the storage file has content, renames the whole
 * directory to a temp directory named with a timestamp, and lets the writer finish the storage
 * file inside it. Outside that call it zips the temp directory, gzips the zip, removes the
 * intermediates, enforces the size cap and uploads. On success it retries archives kept from
 * earlier failures; on failure it renames the archive with a timestamp so it stays on disk.
 */
package com.mm.radar.log;

import com.mm.radar.DataSyncHelper;
import com.mm.radar.api.RadarAPI;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * 日志上传器
 *
 */
class LogUploaderImpl implements ILogUploader {

    // 文件最大多大,超过这个值不上传
    private final static long MAX_FILE_SIZE = 50 * 1024 * 1024L;


    /**
     * @param logDir     日志文件夹
     * @param logProcess 日志处理接口，此处主要使用{@link RadarLogManager.ILogProcess#previousProcess(File)}
     *
     *                   1. 重命名文件夹
     *                   2. 压缩文件
     *                   3. 删除原始文件夹
     *                   4. 判断压缩文件大小
     *                   5. 上传
     *                   6. 根据结果操作，依赖开关
     */
    @Override
    public void startUpload(final File logDir, final RadarLogManager.ILogProcess logProcess) {
        // A one-element array, so the anonymous Callable can hand the temp directory back; it
        // stays null whenever the call returns before the rename.
        final File[] tempDir = {null};
        // Start time for the time-cost figures in the debug logs.
        final long upTime = System.currentTimeMillis();
        // A false result, or a null tempDir, ends the upload with the log directory left where it
        // was.
        boolean lockSuccess = DataSyncHelper.get().syncDo(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!logDir.exists() || !logDir.isDirectory()) {
                    RadarDebugger.e("Error: 日志文件不存在或者不是文件夹");
                    return false;
                }
                File storageFile = RadarFileConfig.getLogStorageFile();
                // A missing or zero-length storage file means there is nothing to send, so the
                // directory is not renamed.
                if (!storageFile.isFile() || storageFile.length() == 0) {
                    RadarDebugger.e("Error: 日志文件为空");
                    return false;
                }

                // 真正被写入的那个文件
                String storageFileName = RadarFileConfig.getLogStorageFile().getName();
                // Placed beside logDir in its parent, as "radar_log" plus the current millis plus
                // "_tmp"; the zip and gzip files are created in the same parent.
                tempDir[0] = new File(logDir.getParentFile(), RadarLogManager.LOG_COMPRESS_DIR + System.currentTimeMillis() + "_tmp");
                // 重命名，并不是重名为 storageFileName
                boolean renameDone = logDir.renameTo(tempDir[0]);
                if (renameDone) {
                    // 让写入器在上传前处理重命名后文件夹中的日志文件
                    logProcess.previousProcess(new File(tempDir[0], storageFileName));
                } else {
                    RadarDebugger.e("Error: rename to temp-file failed,source=" + logDir.getAbsolutePath() + " target=" + tempDir[0].getAbsolutePath());
                    return false;
                }
                return true;
            }
        });// sync-do-end
        if (!lockSuccess || tempDir[0] == null) { // 加锁失败或者重命名失败
            return;
        }

        // Fixed name "radar_log.zip"; any copy left by an earlier run is removed before zipping so
        // it cannot mix in.
        File zipFile = new File(logDir.getParentFile(), RadarLogManager.LOG_COMPRESS_DIR + ".zip");
        // 删除为了压缩准备的文件
        if (zipFile.exists()) {
            zipFile.delete();
            RadarDebugger.e("Error: 已经存在压缩文件，删除 " + zipFile.getAbsolutePath());
        }
        // step1: 压缩文件 zipFile
        boolean result = RadarIOUtils.zipDirectory(tempDir[0], zipFile.getAbsolutePath());
        // On zip failure the temp directory stays on disk and is not picked up again by later
        // runs.
        if (!result) {
            RadarDebugger.e("Error: 压缩日志文件失败 temp=" + tempDir[0].getAbsolutePath() + "  zip-file=" + zipFile.getAbsolutePath());
            zipFile.delete();
            return;
        }

        // step2: 将压缩文件进行 GZIP 压缩
        File gzipFile = new File(zipFile.getParentFile(), zipFile.getName() + ".gz");
        // The gzip output is "radar_log.zip.gz", next to the zip.
        result = RadarIOUtils.compressGZIP(zipFile, gzipFile);
        RadarDebugger.d("GZIP 压缩日志文件 zipFile=" + zipFile.getAbsolutePath() + " size=" + zipFile.length()
            + "  gzip-file=" + gzipFile.getAbsolutePath() + "  gzip-size=" + gzipFile.length());
        // 删除为了压缩准备的文件
        zipFile.delete();
        // The zip is already deleted here, so on failure only the temp directory remains.
        if (!result) {
            RadarDebugger.e("Error: GZIP 压缩日志文件失败 zipFile=" + zipFile.getAbsolutePath() + " size=" + zipFile.length()
                + "  gzip-file=" + gzipFile.getAbsolutePath() + "  gzip-size=" + gzipFile.length());
            return;
        }
        // 删除 temp 文件夹的文件
        RadarIOUtils.deleteDir(tempDir[0]);
        // The cap applies to the compressed size: 50 * 1024 * 1024 = 52,428,800 bytes. The temp
        // directory is already gone, so an oversized archive is dropped with its logs.
        if (gzipFile.length() > MAX_FILE_SIZE) { // 限制上传的最大日志文件大小
            RadarDebugger.e("Error: 日志文件太大, size=" + gzipFile.length() + " path=" + gzipFile.getAbsolutePath());
            gzipFile.delete();
            return;
        }
        RadarDebugger.d("压缩日志文件成功 " + gzipFile.getAbsolutePath() + "  file-size=" + gzipFile.length() + " time-cost=" + (System.currentTimeMillis() - upTime));
        // step3: 开始上传文件
        boolean uploaded = innerUpload(gzipFile);
        // A failed archive is kept under its own name and sent again after the next success.
        if (uploaded) {
            // 上传成功
            RadarDebugger.d("finish upload log file 日志上传完毕 " + gzipFile.getAbsolutePath() + "  耗时 " + (System.currentTimeMillis() - upTime));
            // The archive is still named "radar_log.zip.gz" here.
            onUploadSuccess(gzipFile);
        } else {
            // 上传失败
            RadarDebugger.e("finish upload log file 日志上传失败 " + gzipFile.getAbsolutePath() + "  耗时 " + (System.currentTimeMillis() - upTime));
            // Renaming instead of deleting keeps the logs for a later retry.
            onUploadFailed(gzipFile);
        }
    }


    /**
     * Passes on the boolean from RadarAPI.uploadFile unchanged.
     */
    private boolean innerUpload(File file) {
        RadarDebugger.d("开始上传日志文件 " + file.getAbsolutePath());
        return RadarAPI.uploadFile(file);
    }

    /**
     * Deletes the sent archive unless debug logging is on, clears the storage file, then tries
     * again each archive kept by onUploadFailed.
     */
    private void onUploadSuccess(File file) {
        if (!RadarDebugger.isPrintDebugLog()) {
            // 如果是调试模式就不删除文件
            file.delete();
        }
        // 清空日志存储文件（清空真实写入日志的那个文件）
        RadarFileConfig.clearCacheFile();
        // listFiles can return null, for example when the parent is not a readable directory, so
        // that case becomes an empty loop.
        File[] kept = file.getParentFile().listFiles();
        for (File f : kept == null ? new File[0] : kept) {
            // The pattern needs digits after "radar_log", so it matches only archives renamed on
            // failure (such as "radar_log1712345678901.zip.gz") and never the current
            // "radar_log.zip.gz". Each one is deleted only if its own upload returns true.
            if (f.getName().matches(RadarLogManager.LOG_COMPRESS_DIR + "\\d+\\.zip\\.gz") && innerUpload(f)) f.delete();
        }
    }

    /**
     * The current millis gives each kept archive a separate name, so an earlier one is not
     * overwritten and the retry pattern in onUploadSuccess matches it.
     */
    private void onUploadFailed(File file) {
        file.renameTo(new File(file.getParentFile(), RadarLogManager.LOG_COMPRESS_DIR + System.currentTimeMillis() + ".zip.gz"));
    }

}
