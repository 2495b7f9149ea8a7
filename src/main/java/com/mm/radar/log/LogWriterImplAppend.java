/*
 * Writes batched logs by appending to the storage file without reading it, so the file holds a
 * JSON array that is opened but not closed. The first batch into an empty file starts with "[",
 * and later batches start with a comma; inside a batch, non-null logs are joined by commas.
 * previousProcess appends the closing "]" to the file about to be uploaded. Example: a first batch
 * A,B gives "[A,B", a second batch C adds ",C", and previousProcess makes "[A,B,C]".
 */
package com.mm.radar.log;

import com.mm.radar.DataSyncHelper;
import com.mm.radar.IRadarLog;
import com.mm.radar.observer.DeBounceObserver;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 日志文件写入器
 *
 */
public class LogWriterImplAppend extends DeBounceObserver<IRadarLog> implements ILogWriter<IRadarLog> {

    private File logFile;

    /**
     * Running total for debug messages only; it counts nulls and failed appends as well.
     */
    private int debugCount = 0;

    LogWriterImplAppend(File logFile) {
        this(50, logFile);
    }

    LogWriterImplAppend(int maxBatchSize, File logFile) {
        super(maxBatchSize);
        this.logFile = logFile;
    }

    @Override
    public void write(IRadarLog log) {
        onObserve(log);
    }

    @Override
    protected void onProcess(final List<IRadarLog> logList) {
        if (logList.isEmpty()) {
            return;
        }
        DataSyncHelper.get().syncDo(new Callable<Boolean>() {

            // 末尾追加形式

            @Override
            public Boolean call() {

                RadarDebugger.e("LogWriterImpl--innerWrite start, size=" + logList.size() + " logFile size " + logFile.length());

                // Uses the same "more than 1 byte" test as LogWriterImpl, so a file holding only
                // "[" gets a second "[".
                boolean fileEmpty = !(logFile.exists() && logFile.length() > 1);

                // 使用 StringBuilder 避免频繁拼接字符串导致的角标数组不断 copy
                StringBuilder builder = new StringBuilder();
                // 首位记录 [ 就好
                if (fileEmpty) {
                    builder.append("[");
                    RadarDebugger.d("创建日志文件 " + logFile.getAbsolutePath());
                }
                // 已有元素时才需要用 , 分隔
                boolean needComma = !fileEmpty;
                for (IRadarLog log : logList) {
                    if (log != null) {
                        if (needComma) {
                            builder.append(",");
                        }
                        // 依次拼接 RadarLog 的 toJson
                        builder.append(log.toJson());
                        // Set after the first real log, so nulls never produce empty items between
                        // commas.
                        needComma = true;
                    }
                }
                // 执行写入文件
                debugCount += logList.size();
                String append = builder.toString();
                // A failed append is only logged, and the batch is lost.
                if (RadarIOUtils.appendStr(append, logFile)) {
                    RadarDebugger.e("LogWriterImpl--innerWrite log success "
                        + logFile.length() + " new-size=" + append.length() + "  " + debugCount);
                } else {
                    RadarDebugger.e("LogWriterImpl--innerWrite log failed!!!");
                }

                // Always true, whether the append worked or not.
                return true;
            }
        });
    }

    @Override
    public void previousProcess(File logFile) {
        RadarDebugger.d("append end char ] to file");
        // Closes the array in the file inside the renamed upload directory, which makes it valid
        // JSON for upload; nothing is written before the "]".
        RadarIOUtils.appendStr("]", logFile);
    }

}
