/*
 * Starts and tracks file downloads through the OkDownload library and turns its task callbacks
 * into DownloadListener calls keyed by URL. Each start method checks the URL and folder, builds a
 * DownloadTask and records its id in taskIds before the task runs. The NoCDN and gift video starts
 * share one listener that looks up the caller's listener in listeners, while the async, sync and
 * one-step starts give each task its own listener. pauseDownload, isDownloading and the task ends
 * all work on taskIds, and pausedTasks lets a cancelled task's end tell itself apart from a fresh
 * start of the same URL. init must run before any start, so that the library singleton uses
 * DownloadConnection's connection factory.
 */
package com.talvetra.mdp.netlib.download;

import android.app.Application;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.talvetra.mdp.netlib.util.DownloadHelper;
import com.talvetra.module_log.LogUtils;
import com.liulishuo.okdownload.DownloadKit;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Singleton around OkDownload. It keeps two maps keyed by URL: listeners, used by the shared
 * listener4WithSpeed and let go by pauseDownload, and taskIds, which holds the task id of
 * every download between enqueue and end or pause.
 */
public class DownloadManager {

    public static final String TAG = "DownloadManager";

    public static String PNG_SUFFIX = ".png";
    public static String ZIP_SUFFIX = ".zip";

    /**
     * Tag passed to ReportCallback.report for every failed download in the async, sync and
     * one-step starts.
     */
    private static final String DOWNLOAD_FAIL = "download_fail";

    /**
     * Set by init and read by the failure and CDN reports; until init runs it is null, and those
     * reports are skipped.
     */
    private ReportCallback callback;

    /**
     * 异步下载
     */
    private DownloadListener4WithSpeed listener4WithSpeed = new DownloadListener4WithSpeed() {
        // Fires once the task knows its length; the caller's listener hears of the start along
        // with the total length from the breakpoint info.
        @Override
        public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
            // Looked up, not removed, so the same listener keeps getting progress and later the
            // end.
            DownloadListener downloadListener = listeners.get(task.getUrl());
            if (downloadListener != null) {
                long contentLength = info.getTotalLength();
                downloadListener.onDownloadStart(task.getUrl(), contentLength);
            }
        }

        @Override
        public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
            DownloadListener downloadListener = listeners.get(task.getUrl());
            if (downloadListener != null) {
                BreakpointInfo info = task.getInfo();
                // Long.MAX_VALUE stands in when there is no breakpoint info, so the percentage
                // below comes out 0 instead of dividing by zero.
                long totalSize = Long.MAX_VALUE;
                if (info != null) {
                    totalSize = info.getTotalLength();
                }
                LogUtils.i(TAG, "progress =" + currentOffset);
                // The percentage is currentOffset*100/totalSize in long arithmetic, then cast; for
                // example, 512 of 2048 bytes gives 51200/2048 = 25. A zero or negative total
                // reports 0.
                downloadListener.onDownloadProgress(task.getUrl(), totalSize <= 0 ? 0 : (int)(currentOffset * 100 / totalSize), totalSize, currentOffset);
            }

        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
            // pauseDownload has already let the URL go and told its listener, so a paused task's
            // end leaves the URL to any start made since.
            if (endedByPause(task, cause)) {
                return;
            }
            // Removing the listener here means each end is reported once; a later start must
            // register a listener again.
            DownloadListener downloadListener = listeners.remove(task.getUrl());
            // Only a COMPLETED cause with a file counts as success; every other cause, including a
            // cancel from pauseAllDownload, goes to onDownloadFail.
            if (task.getFile() != null && cause == EndCause.COMPLETED) {
                BreakpointInfo info = task.getInfo();
                long totalSize = Long.MAX_VALUE;
                if (info != null) {
                    totalSize = info.getTotalLength();
                }
                if (downloadListener != null) {
                    downloadListener.onDownloadSuccess(task.getUrl(), task.getFile().getAbsolutePath(), totalSize);
                }
                taskIds.remove(task.getUrl());

            } else {
                if (downloadListener != null) {
                    downloadListener.onDownloadFail(task.getUrl());
                }
            }

            // Runs on both branches, so the URL leaves taskIds whatever the outcome, and
            // isDownloading turns false.
            taskIds.remove(task.getUrl());
        }
    };

    /**
     * Maps a URL to the caller's listener for tasks run by listener4WithSpeed; a later start for
     * the same URL replaces the entry.
     */
    private ConcurrentHashMap<String, DownloadListener> listeners = new ConcurrentHashMap<>();

    /**
     * Filled before each enqueue or execute, so isDownloading is already true when a start
     * returns.
     */
    private ConcurrentHashMap<String, Integer> taskIds = new ConcurrentHashMap<>();// key url,value task id

    /**
     * Ids of tasks cancelled by pauseDownload whose end has not come yet. A new task for the same
     * URL and file has the same id, so the end must not take the URL's entry from it.
     */
    private final Set<Integer> pausedTasks = ConcurrentHashMap.newKeySet();

    /** True, once, for the cancelled end of a task that pauseDownload stopped. */
    private boolean endedByPause(DownloadTask task, EndCause cause) {
        // The && short-circuits, so the id is taken out of pausedTasks only on a CANCELED end;
        // remove returns true just once, so only the first such end for that id counts as a pause.
        return cause == EndCause.CANCELED && pausedTasks.remove(task.getId());
    }

    /**
     * Holder idiom: the JVM builds the instance the first time getInstance touches this class,
     * once and thread-safely.
     */
    private static class SingleHolder {
        private static DownloadManager instance = new DownloadManager();
    }

    private DownloadManager() {
        // Sends the library's log lines to LogUtils; only tag and message reach it, and the
        // exception passed to e is not forwarded.
        Util.setLogger(new Util.Logger() {
            @Override
            public void e(String tag, String msg, Exception e) {
                LogUtils.e(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                LogUtils.w(tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                LogUtils.d(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                LogUtils.i(tag, msg);
            }
        });
        // The report callback installed on DownloadKit has an empty body, so its reports go
        // nowhere.
        DownloadKit.setCallback(new DownloadKit.ReportCallback() {
            @Override
            public void report(String tag, String message) {

            }
        });
    }

    public static DownloadManager getInstance() {
        return SingleHolder.instance;
    }

    /**
     * Builds the OkDownload singleton with DownloadConnection's connection factory and raises the
     * dispatcher's limit to 100 parallel running tasks. Call it once, before any start, since
     * every start and pause goes through that singleton.
     */
    public void init(Application application, ReportCallback callback) {
        this.callback = callback;
        OkDownload.Builder builder = new OkDownload.Builder(application).connectionFactory(DownloadConnection.createFactory());
        OkDownload.setSingletonInstance(builder.build());
        DownloadDispatcher.setMaxParallelRunningCount(100);
    }

    /**
     * True from the moment a start records the task id until the task's end or pauseDownload
     * removes it; an empty or null URL gives false.
     */
    public boolean isDownloading(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return taskIds.containsKey(url);
    }

    public boolean isDownloadByTaskId(int taskId) {
        // ConcurrentHashMap.contains checks values, not keys, so this asks whether any URL
        // currently maps to the given task id.
        return taskIds.contains(taskId);
    }

    /**
     * Uses the shared listener4WithSpeed, so callbacks reach the caller through the listeners map
     * and arrive on the main thread; one task runs per URL, and later callers join it.
     */
    public void startNoCDNDownload(String url, String dir, String filename, DownloadListener downloadListener) {
        // A missing URL or folder fails at once through the given listener; a bad scheme, caught
        // by checkUrl, returns with no callback at all.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir)) {
            if (downloadListener != null) {
                downloadListener.onDownloadFail(url);
            }
            return;
        }

        if (!checkUrl(url)) {
            return;
        }

        // A registered listener means a task for this URL is already running: the new listener
        // replaces the old one, which hears nothing more, and is told onDownloading. For example,
        // if two callers start the same URL, the second gets onDownloading followed by all later
        // progress and the end.
        if (listeners.get(url) != null && downloadListener != null) {
            listeners.put(url, downloadListener);// 带进度以及通知
            downloadListener.onDownloading(url);
            return;
        } else {
            // With no earlier listener the new one is registered; a null listener is not stored,
            // so the task then runs without anyone being told.
            if (downloadListener != null) {
                listeners.put(url, downloadListener);// 带进度以及通知
            }
        }

        // Covers starts that skip the listener branch above, such as a null listener or a start
        // after removeListener, so a running task is not enqueued twice.
        if (taskIds.containsKey(url)) {
            return;
        }
        // Progress callbacks come at least 30 ms apart, CDN switching is off, and a file already
        // on disk is downloaded again rather than passed over.
        DownloadTask.Builder builder = new DownloadTask.Builder(url, dir, filename)
                .setMinIntervalMillisCallbackProcess(30)
                .setAutoCallbackToUIThread(true)// 主线程
                .setSwitchCDN(false)
                .setPassIfAlreadyCompleted(false);

        // From Android 10 (API 29) on, each task uses a single connection instead of splitting the
        // file into blocks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setConnectionCount(1);
        }
        DownloadTask task = builder.build();

        // Recorded before enqueue, so the shared listener's end always finds the entry it removes.
        taskIds.put(url, task.getId());
        task.enqueue(listener4WithSpeed);
    }

    /**
     * Same flow as startNoCDNDownload, except that the library runs the callbacks on its own
     * threads instead of the main thread, so listeners here must not touch views directly.
     */
    public void startDownloadGiftVideo(String url, String dir, String filename, DownloadListener downloadListener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir)) {
            if (downloadListener != null) {
                downloadListener.onDownloadFail(url);
            }
            return;
        }

        if (!checkUrl(url)) {
            return;
        }

        if (listeners.get(url) != null && downloadListener != null) {
            listeners.put(url, downloadListener);// 带进度以及通知
            downloadListener.onDownloading(url);
            return;
        } else {
            if (downloadListener != null) {
                listeners.put(url, downloadListener);// 带进度以及通知
            }
        }

        if (taskIds.containsKey(url)) {
            return;
        }

        DownloadTask.Builder builder = new DownloadTask.Builder(url, dir, filename)
                .setMinIntervalMillisCallbackProcess(30)
                .setAutoCallbackToUIThread(false)
                .setSwitchCDN(false)
                .setPassIfAlreadyCompleted(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setConnectionCount(1);
        }
        DownloadTask task = builder.build();

        taskIds.put(url, task.getId());
        task.enqueue(listener4WithSpeed);
    }

    /**
     * Unlike the shared-listener starts, there is no duplicate check, and the listener is captured
     * by the task's own listener instead of being stored in listeners. A second call overwrites
     * the URL's task id, and removeListener cannot detach the listener. Callback threading is left
     * at the library default.
     */
    public void startAsynDownload(String url, String dir, String filename, DownloadListener downloadListener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir)) {
            if (downloadListener != null) {
                downloadListener.onDownloadFail(url);
            }
            return;
        }

        if (!checkUrl(url)) {
            return;
        }

        DownloadTask.Builder builder = new DownloadTask.Builder(url, dir, filename)
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setConnectionCount(1);
        }
        DownloadTask task = builder.build();
        taskIds.put(url, task.getId());
        task.enqueue(new DownloadListener4WithSpeed() {
            // Total length from infoReady; it stays 0 until then, so any progress reported before
            // infoReady shows 0 percent.
            long totalSize = 0;

            @Override
            public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                LogUtils.i(TAG, "infoReady" + info.getTotalLength() + " offsize =" + info.getTotalOffset());
                totalSize = info.getTotalLength();
                long offset = info.getTotalOffset();
                if (null != downloadListener) {
                    // Reports the resume point at once; for example, a breakpoint at 300 of 1200
                    // bytes gives 25 percent before any new bytes arrive.
                    downloadListener.onDownloadProgress(task.getUrl(), totalSize <= 0 ? 0 : (int) (offset * 100 / totalSize), totalSize, offset);
                }
            }

            @Override
            public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
                LogUtils.i(TAG, "progress ==currentOffset =" + currentOffset + ";taskSpeed =" + taskSpeed);
                if (null != downloadListener) {
                    downloadListener.onDownloadProgress(task.getUrl(), totalSize <= 0 ? 0 : (int) (currentOffset * 100 / totalSize), totalSize, currentOffset);
                }
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
                if (task.getFile() != null && cause == EndCause.COMPLETED) {
                    if (null != downloadListener) {
                        downloadListener.onDownloadSuccess(task.getUrl(), task.getFile().getAbsolutePath(), totalSize);
                    }
                    taskIds.remove(task.getUrl());

                } else {
                    // Both onDownloadFail overloads are called, the URL one first and then the
                    // exception one, which receives null when there is no real cause.
                    if (null != downloadListener) {
                        downloadListener.onDownloadFail(task.getUrl());
                        downloadListener.onDownloadFail(realCause);
                    }
                    LogUtils.e("DownloadHeaderInterceptor", realCause);
                    // Reports realCause's message, or the EndCause name when there is no real
                    // cause, under the download_fail tag.
                    if (callback != null) {
                        callback.report(DOWNLOAD_FAIL, realCause == null ? cause.toString() : realCause.getMessage());
                    }
                }
                // A cancel from pauseDownload still reaches the listener as a fail above; only the
                // taskIds removal is skipped, because the URL may already belong to a newer task
                // with the same id.
                if (!endedByPause(task, cause)) {
                    taskIds.remove(task.getUrl());
                }
            }
        });
    }

    /**
     * Enqueued like startAsynDownload, but it also times the task from taskStart, sends CDN timing
     * reports built by getReportInfo, and runs callbacks off the main thread.
     */
    public void startSyncDownload(String url, String dir, String filename, DownloadListener downloadListener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir)) {
            if (downloadListener != null) {
                downloadListener.onDownloadFail(url);
            }
            return;
        }

        if (!checkUrl(url)) {
            return;
        }

        DownloadTask.Builder builder = new DownloadTask.Builder(url, dir, filename)
                .setMinIntervalMillisCallbackProcess(30)
                .setAutoCallbackToUIThread(false)
                .setPassIfAlreadyCompleted(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setConnectionCount(1);
        }
        DownloadTask task = builder.build();
        taskIds.put(url, task.getId());
        task.enqueue(new DownloadListener4WithSpeed() {
            long totalSize = 0;

            // Uptime at taskStart; taskEnd subtracts it to get the duration reported on success.
            long time;

            @Override
            public void taskStart(DownloadTask task) {
                super.taskStart(task);
                //开始
                time = SystemClock.uptimeMillis();
            }

            // Runs when an attempt fails. It takes the URL's CDNInfo from DownloadHelper and
            // reports it with suc false, passing this method's totalSize as total_time; with no
            // task URL or no CDNInfo, it reports nothing.
            @Override
            public void downloadFail(DownloadTask task, Exception e, long totalSize) {
                LogUtils.i(TAG, "downloadFail");
                if (task == null || TextUtils.isEmpty(task.getUrl())) {
                    return;
                }
                DownloadConnection.CDNInfo info = DownloadHelper.getInstance().remove(task.getUrl());
                if (info == null) {
                    return;
                }
                String reportInfo = getReportInfo(info, task, e, totalSize, false);
                LogUtils.i(TAG, "reportInfo =" + reportInfo);
                if (DownloadManager.this.callback != null) {
                    DownloadManager.this.callback.downloadSuc("cdn_end_download_fail", reportInfo, String.valueOf(totalSize));
                }
            }

            @Override
            public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                LogUtils.i(TAG, "infoReady" + info.getTotalLength() + " offsize =" + info.getTotalOffset());
                totalSize = info.getTotalLength();
                long offset = info.getTotalOffset();
                if (null != downloadListener) {
                    downloadListener.onDownloadProgress(task.getUrl(), totalSize <= 0 ? 0 : (int) (offset * 100 / totalSize), totalSize, offset);
                }
            }

            @Override
            public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
                LogUtils.i(TAG, "progress ==currentOffset =" + currentOffset + ";taskSpeed =" + taskSpeed);
                if (null != downloadListener) {
                    // Clamped to 100: for example, 3000 bytes against a stated total of 2000 gives
                    // 150, which is reported as 100; a total of 0 or less gives 0.
                    downloadListener.onDownloadProgress(task.getUrl(), totalSize <= 0 ? 0 : currentOffset * 100 / totalSize > 100 ? 100 : (int) (currentOffset * 100 / totalSize), totalSize, currentOffset);
                }
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
                if (task.getFile() != null && cause == EndCause.COMPLETED) {
                    if (null != downloadListener) {
                        downloadListener.onDownloadSuccess(task.getUrl(), task.getFile().getAbsolutePath(), totalSize);
                    }
                    taskIds.remove(task.getUrl());
                    // Taken only after the success callback, so there is one report per URL. With
                    // no CDNInfo the method returns before the endedByPause check, but the taskIds
                    // entry is already gone by then.
                    DownloadConnection.CDNInfo info = DownloadHelper.getInstance().remove(task.getUrl());
                    if (info == null) {
                        return;
                    }
                    // Time since taskStart; for example, a start at uptime 10000 and an end at
                    // 12500 give 2500 ms, sent both as total_time and as the third callback
                    // argument.
                    long useTime = SystemClock.uptimeMillis() - time;
                    String reportInfo = getReportInfo(info, task, realCause, useTime, true);
                    LogUtils.i(TAG, "reportInfo =" + reportInfo + "\ncdninfo =" + info.toString());
                    if (DownloadManager.this.callback != null) {
                        DownloadManager.this.callback.downloadSuc("cdn_end_download_fail", reportInfo, String.valueOf(useTime));
                    }
                } else {
                    if (null != downloadListener) {
                        downloadListener.onDownloadFail(task.getUrl());
                        downloadListener.onDownloadFail(realCause);
                    }

                    // A null realCause makes getStackTrace throw; the empty catch swallows that,
                    // so the trace logging is skipped and the report below still runs.
                    try {
                        StackTraceElement[] stackElements = realCause.getStackTrace();
                        for (int i = 0; i < stackElements.length; i++) {
                            LogUtils.e("DownloadHeaderInterceptor", stackElements[i].toString());
                        }
                    } catch (Exception e1) {
                    }

                    if (callback != null) {
                        // The URL appended to the failure text comes from the method argument, not
                        // from the task.
                        callback.report(DOWNLOAD_FAIL, (realCause == null ? cause.toString() : realCause.getMessage()) + ";url =" + url);
                    }
                }
                if (!endedByPause(task, cause)) {
                    taskIds.remove(task.getUrl());
                }
            }
        });
    }

    /**
     * Runs the task with execute, which in OkDownload blocks the calling thread until the task
     * ends; it always uses one connection whatever the API level. Reporting otherwise matches
     * startSyncDownload.
     */
    public void startOneStepDownload(String url, String dir, String filename, DownloadListener downloadListener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir)) {
            if (downloadListener != null) {
                downloadListener.onDownloadFail(url);
            }
            return;
        }

        if (!checkUrl(url)) {
            return;
        }

        DownloadTask.Builder builder = new DownloadTask.Builder(url, dir, filename)
                .setMinIntervalMillisCallbackProcess(30)
                .setAutoCallbackToUIThread(false)
                .setPassIfAlreadyCompleted(false);
        builder.setConnectionCount(1);
        DownloadTask task = builder.build();
        // Recorded before execute; since execute returns only after taskEnd, the URL is normally
        // out of taskIds again by the time this method returns.
        taskIds.put(url, task.getId());
        task.execute(new DownloadListener4WithSpeed() {
            long totalSize = 0;

            long time;

            @Override
            public void taskStart(DownloadTask task) {
                super.taskStart(task);
                //开始
                time = SystemClock.uptimeMillis();
            }

            @Override
            public void downloadFail(DownloadTask task, Exception e, long totalSize) {
                LogUtils.i(TAG, "downloadFail");
                if (task == null || TextUtils.isEmpty(task.getUrl())) {
                    return;
                }
                DownloadConnection.CDNInfo info = DownloadHelper.getInstance().remove(task.getUrl());
                if (info == null) {
                    return;
                }
                String reportInfo = getReportInfo(info, task, e, totalSize, false);
                LogUtils.i(TAG, "reportInfo =" + reportInfo);
                if (DownloadManager.this.callback != null) {
                    DownloadManager.this.callback.downloadSuc("cdn_end_download_fail", reportInfo, String.valueOf(totalSize));
                }
            }

            @Override
            public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                LogUtils.i(TAG, "infoReady" + info.getTotalLength() + " offsize =" + info.getTotalOffset());
                totalSize = info.getTotalLength();
                long offset = info.getTotalOffset();
                if (null != downloadListener) {
                    downloadListener.onDownloadProgress(task.getUrl(), totalSize <= 0 ? 0 : (int) (offset * 100 / totalSize), totalSize, offset);
                }
            }

            @Override
            public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
                LogUtils.i(TAG, "progress ==currentOffset =" + currentOffset + ";taskSpeed =" + taskSpeed);
                if (null != downloadListener) {
                    downloadListener.onDownloadProgress(task.getUrl(), totalSize <= 0 ? 0 : currentOffset * 100 / totalSize > 100 ? 100 : (int) (currentOffset * 100 / totalSize), totalSize, currentOffset);
                }
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
                if (task.getFile() != null && cause == EndCause.COMPLETED) {
                    if (null != downloadListener) {
                        downloadListener.onDownloadSuccess(task.getUrl(), task.getFile().getAbsolutePath(), totalSize);
                    }
                    taskIds.remove(task.getUrl());
                    // Taken only after the success callback, so each URL's CDNInfo is reported
                    // once; with none there is nothing to report.
                    DownloadConnection.CDNInfo info = DownloadHelper.getInstance().remove(task.getUrl());
                    if (info == null) {
                        return;
                    }
                    // Time since taskStart; for example, 10000 to 12500 gives 2500 ms.
                    long useTime = SystemClock.uptimeMillis() - time;
                    String reportInfo = getReportInfo(info, task, realCause, useTime, true);
                    LogUtils.i(TAG, "reportInfo =" + reportInfo + "\ncdninfo =" + info.toString());
                    if (DownloadManager.this.callback != null) {
                        DownloadManager.this.callback.downloadSuc("cdn_end_download_fail", reportInfo, String.valueOf(useTime));
                    }
                } else {
                    if (null != downloadListener) {
                        downloadListener.onDownloadFail(task.getUrl());
                        downloadListener.onDownloadFail(realCause);
                    }

                    // A null realCause throws here, and the empty catch lets the report below
                    // still run.
                    try {
                        StackTraceElement[] stackElements = realCause.getStackTrace();
                        for (int i = 0; i < stackElements.length; i++) {
                            LogUtils.e("DownloadHeaderInterceptor", stackElements[i].toString());
                        }
                    } catch (Exception e1) {
                    }

                    if (callback != null) {
                        callback.report(DOWNLOAD_FAIL, (realCause == null ? cause.toString() : realCause.getMessage()) + ";url =" + url);
                    }
                }
                // A pause cancel skips the removal, because pauseDownload has already removed the
                // URL and a newer task may now hold it.
                if (!endedByPause(task, cause)) {
                    taskIds.remove(task.getUrl());
                }
            }
        });
    }

    /**
     * Builds the JSON for CDN reports. Each timing field is end minus start and is written only
     * when both ends are known; for example, a DNS start of 100 and end of 145 give dns_time "45".
     * total_time is the useTime passed in, and any exception while building returns an empty
     * string instead of partial JSON.
     */
    private String getReportInfo(DownloadConnection.CDNInfo cdnInfo, DownloadTask downloadTask, Exception realCause, long useTime,
                                 boolean suc) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_name", "Voga");
            jsonObject.put("platform", "Android");
            jsonObject.put("url", downloadTask.getUrl());
            if (downloadTask.getHeaders() != null) {
                jsonObject.put("resp_header", downloadTask.getHeaders().toString());
            }
            jsonObject.put("server_ip", cdnInfo.getCdnIp());
            jsonObject.put("status_code", downloadTask.getRequestCode());
            if (cdnInfo.getCallStart() != null && cdnInfo.getCallEnd() != null) {
                jsonObject.put("call_time", String.valueOf(cdnInfo.getCallEnd() - cdnInfo.getCallStart()));
            }
            if (cdnInfo.getDnsStartTime() != null && cdnInfo.getDnsEndTime() != null) {
                jsonObject.put("dns_time", String.valueOf(cdnInfo.getDnsEndTime() - cdnInfo.getDnsStartTime()));
            }

            if (cdnInfo.getSslStartTime() != null && cdnInfo.getSslEndTime() != null) {
                jsonObject.put("ssl_time", String.valueOf(cdnInfo.getSslEndTime() - cdnInfo.getSslStartTime()));
            }
            if (cdnInfo.getConnectStart() != null && cdnInfo.getConnectEnd() != null) {
                jsonObject.put("connect_time", String.valueOf(cdnInfo.getConnectEnd() - cdnInfo.getConnectStart()));
            }
            jsonObject.put("total_time", String.valueOf(useTime));

            if (downloadTask.getProtocol() != null) {
                jsonObject.put("http_protocol", downloadTask.getProtocol());
            }

            if (realCause != null) {
                jsonObject.put("error", realCause.toString());
            }
            jsonObject.put("suc", String.valueOf(suc));

        } catch (Exception e) {
            return "";
        }
        return jsonObject.toString();
    }

    private boolean checkUrl(String url) {
        if (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("HTTPS://") || url.startsWith("HTTP://")) {
            return true;
        }
        return false;
    }

    /**
     * Stops the shared listener's callbacks for this URL; the task keeps running and stays in
     * taskIds.
     */
    public void removeListener(String url) {
        listeners.remove(url);
    }

    /**
     * Cancels every task in the dispatcher. Entries in taskIds are cleared by each
     * task's taskEnd, not here.
     */
    public void pauseAllDownload() {
        // Not recorded in pausedTasks, so each task ends through the normal fail path, and its
        // listener hears onDownloadFail there.
        OkDownload.with().downloadDispatcher().cancelAll();
    }

    public void pauseDownload(String url) {
        // Does nothing for an empty URL or for one with no recorded task.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Integer taskId = taskIds.get(url);
        if (taskId == null) {
            return;
        }
        // The entry and the shared listener are dropped before cancelling, so isDownloading returns
        // false right away and a new start for the URL is accepted; the cancelled task's end then
        // leaves the URL alone. The listener hears of the pause now.
        taskIds.remove(url);
        // Marked before the cancel, so the end, which may come on another thread right after it,
        // already finds the id.
        pausedTasks.add(taskId);
        DownloadListener downloadListener = listeners.remove(url);
        if (downloadListener != null) {
            // The pause is reported as a fail to the shared-listener caller; tasks started with
            // their own listener hear of it in their own taskEnd instead.
            downloadListener.onDownloadFail(url);
        }
        OkDownload.with().downloadDispatcher().cancel(taskId);
    }

    /**
     * Handed to init. report carries a tag and the failure text; downloadSuc carries a tag, the
     * getReportInfo JSON, and a duration or size as a string.
     */
    public interface ReportCallback {
        void report(String tag, String response);

        void downloadSuc(String tag, String totalInfo, String totalTime);
    }
}
