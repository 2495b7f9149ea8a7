/*
 * Writes batched logs by rewriting the whole storage file as one complete JSON array.
 * DeBounceObserver collects logs passed to write and hands them to onProcess as lists, sized by
 * maxBatchSize. Inside DataSyncHelper.syncDo, onProcess reads and parses the current file, adds
 * each non-null log's JSON, and writes the result to a side file that then replaces the original.
 * The file is always a full array after a write, so previousProcess has nothing to close before
 * upload.
 */
package com.mm.radar.log;

import com.mm.radar.DataSyncHelper;
import com.mm.radar.IRadarLog;
import com.mm.radar.observer.DeBounceObserver;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 日志写入器
 *
 */
class LogWriterImpl extends DeBounceObserver<IRadarLog> implements ILogWriter<IRadarLog> {

    private File logFile;

    /**
     * Running total used only in debug messages; it counts every list entry, including nulls and
     * batches whose write failed.
     */
    private int debugCount = 0;

    LogWriterImpl(File logFile) {
        // Batches of at most 50 logs.
        this(50, logFile);
    }

    /**
     * maxBatchSize goes straight to DeBounceObserver, which decides when a batch is handed to
     * onProcess.
     */
    LogWriterImpl(int maxBatchSize, File logFile) {
        super(maxBatchSize);
        this.logFile = logFile;
    }

    @Override
    protected void onProcess(final List<IRadarLog> logList) {
        if (logList.isEmpty()) {
            return;
        }
        DataSyncHelper.get().syncDo(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RadarDebugger.e("LogWriterImpl--innerWrite start, size=" + logList.size() + " logFile size " + logFile.length());
                String logFileStr = null;
                // A file of 0 or 1 bytes counts as empty, and the batch starts a fresh array.
                if (logFile.exists() && logFile.length() > 1) {
                    try {
                        logFileStr = RadarIOUtils.readStr(logFile);
                    } catch (IOException e) {
                        RadarDebugger.printStackTraces(e);
                        // The stored logs stay; rewriting now would replace them with this batch.
                        return false;
                    }
                }
                JSONArray jsonArray = null;
                if (logFileStr == null) {
                    jsonArray = new JSONArray();
                } else {
                    try {
                        jsonArray = new JSONArray(logFileStr);
                    } catch (JSONException e) {
                        RadarDebugger.printStackTraces(e);
                        // Content that does not parse is dropped, and the file ends up holding
                        // only this batch.
                        jsonArray = new JSONArray();
                    }
                }
                for (IRadarLog log : logList) {
                    if (log != null) {
                        // Null entries are skipped, so a batch of only nulls still rewrites the
                        // file with its old content.
                        jsonArray.put(log.toJson());
                    }
                }
                // The new content goes to a side file first; the old file is replaced only once it is written.
                String newFileString = jsonArray.toString();
                // The side file is the storage path plus ".tmp"; if writing it fails, the original
                // file is left untouched.
                File newFile = new File(logFile.getPath() + ".tmp");
                boolean writeResult = RadarIOUtils.writeStr(newFile, newFileString, false);
                if (writeResult) {
                    // The original is deleted before the rename, so the rename never has an
                    // existing target; if the rename then fails, the data remains only in the
                    // ".tmp" file.
                    logFile.delete();
                    writeResult = newFile.renameTo(logFile);
                }
                debugCount += logList.size();
                if (writeResult) {
                    RadarDebugger.e("LogWriterImpl--innerWrite log success "
                        + logFile.length() + " new-size=" + newFileString.length() + "  " + debugCount);
                } else {
                    RadarDebugger.e("LogWriterImpl--innerWrite log failed!!!");
                }
                // Returns true even when the write failed; only a read failure returns false.
                return true;
            }
        });
    }


    @Override
    public void write(IRadarLog log) {
        // Writing only queues the log; the file changes later, when DeBounceObserver calls
        // onProcess with a batch.
        onObserve(log);
    }

    @Override
    public void previousProcess(File logFile) {
        // do nothing for LogWriterImpl
    }

}
