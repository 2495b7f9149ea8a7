/*
 * Singleton entry point: each added log goes through the interceptor chain and then to the writer
 * proxy, which writes it to the storage file. upload starts LogUploaderImpl on a RadarThreadUtil
 * worker, with a callback that forwards previousProcess to the writer so the storage file can be
 * finished before compression. It also posts a task to the main thread that reads PageManager's
 * activity records and, if there are any, reports them from another worker. The uploading flag is
 * cleared in finally, so an upload that throws does not block later ones.
 */
package com.mm.radar.log;

import android.os.Handler;
import android.os.Looper;

import com.mm.radar.IRadarLog;
import com.mm.radar.api.RadarAPI;
import com.mm.radar.pagepath.PageManager;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarThreadUtil;

import java.io.File;

/**
 * 日志统一管理对象
 *
 */
public class RadarLogManager implements ILogManager<IRadarLog> {

    /**
     * Shared prefix for the temp directory, the zip, the gzip archive and archives kept after a
     * failure.
     */
    static final String LOG_COMPRESS_DIR = "radar_log";

    /**
     * Set before the worker task is queued. A call that arrives while an upload is queued or runs
     * returns early.
     */
    private volatile boolean uploadingFlag = false;

    private Handler mHandler;
    private LogInterceptorImpl interceptor;
    private ILogWriter<IRadarLog> logWriter;
    private ILogUploader logUploader;

    private static RadarLogManager instance;

    public static RadarLogManager getInstance() {
        if (instance == null) {
            synchronized (RadarLogManager.class) {
                if (instance == null) {
                    instance = new RadarLogManager();
                }
            }
        }
        return instance;
    }

    private RadarLogManager() {
        // Bound to the main looper, so the activity-record read runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        interceptor = new LogInterceptorImpl();
        // The storage file is captured once here, and the proxy uses that file for the whole
        // process.
        logWriter = new LogWriterProxy(RadarFileConfig.getLogStorageFile());
        logUploader = new LogUploaderImpl();
    }

    @Override
    public boolean add(IRadarLog log) {
        // A null log is refused with false; nothing is written.
        if (log == null || logWriter == null) {
            RadarDebugger.w("RadarLogManager add:NULL!");
            return false;
        }
        RadarDebugger.w("RadarLogManager add log");
        if (interceptor != null)
            log = interceptor.process(log);
        logWriter.write(log);  // 写文件
        return true;
    }

    /**
     * synchronized makes the flag check and set one step, so two callers cannot both start a
     * worker.
     */
    @Override
    public synchronized void upload() {
        if (uploadingFlag) {
            RadarDebugger.d("已经在上传，return");
            return;
        }
        setUploading(true);
        RadarDebugger.d("开始上传，是否主线程 " + (Looper.getMainLooper() == Looper.myLooper()));
        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                try {
                    if (logUploader != null) {
                        // The directory is read at each upload and passed whole; the uploader
                        // renames it and reads the storage file inside it.
                        logUploader.startUpload(RadarFileConfig.getLogHomeDir(), new ILogProcess() {
                            @Override
                            public void previousProcess(File logFile) {
                                logWriter.previousProcess(logFile);
                            }
                        });
                    }
                } catch (Throwable throwable) {
                    RadarDebugger.printErrStackTrace(throwable);
                } finally {
                    // Cleared in finally, so a thrown error does not leave the flag set and block
                    // every later upload.
                    setUploading(false);
                }
            }
        });

        // 上传缓存页面
        mHandler.post(new Runnable() {
            // The page-record report is posted on every upload call that gets past the flag check,
            // whether or not the log upload works.
            @Override
            public void run() {
                final String[] activityRecords = PageManager.getInstance().getActivityRecords();
                // Null or empty records mean there is nothing to report, so no worker is started.
                if (activityRecords == null || activityRecords.length == 0) {
                    return;
                }
                RadarThreadUtil.run(new Runnable() {
                    @Override
                    public void run() {
                        RadarAPI.reportPageRecords(activityRecords);
                    }
                });
            }
        });

    }

    private void setUploading(boolean uploading) {
        uploadingFlag = uploading;
    }

    public void addInterceptor(ILogInterceptor<IRadarLog> logInterceptor) {
        interceptor.addInterceptor(logInterceptor);
    }


    /**
     * The hook the uploader calls on the storage file inside the renamed directory before zipping;
     * the append writer closes its JSON array here.
     */
    interface ILogProcess {
        void previousProcess(File logFile);
    }
}
