/*
 * Chooses the real writer on the first write and forwards every write and previousProcess to it.
 * Under a ReentrantLock, with a null check on the volatile writer field before and after locking,
 * it looks at the storage file. A readable file that parses as a complete JSON array gets
 * LogWriterImpl. A missing, empty or unclosed file gets LogWriterImplAppend. An unreadable file is
 * deleted, then LogWriterImplAppend is used. Once a writer is chosen, a listener is attached that
 * calls RadarLogManager.upload after any processed batch holding an ANR or memory-leak log.
 */
package com.mm.radar.log;

import static com.mm.radar.ApmStrategyKt.TYPE_ANR;
import static com.mm.radar.ApmStrategyKt.TYPE_MEMORY_LEAK;

import com.mm.radar.IRadarLog;
import com.mm.radar.observer.DeBounceObserver;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 日志文件写入的代理类
 * <p>
 * 每次记录新日志的时候都会经过这里，
 * 避免多次重复初始化，需要用一个 writer 变量来存储初始化好的 Writer 。
 * <p>
 * 结构：
 * 代理类 -- 负责加载合适的写入类 （因为会区分是标准写入/append写入）
 * 标准写入 -- 合并合法JSONArray然后统一写入
 * append写入 -- 单行写入 （减少IO次数）
 */
public class LogWriterProxy implements ILogWriter<IRadarLog> {

    private ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile, so a thread that reads it outside the lock sees a writer fully set by another
     * thread.
     */
    private volatile ILogWriter<IRadarLog> writer;

    private File logFile;

    LogWriterProxy(File logFile) {
        this.logFile = logFile;
    }

    @Override
    public void write(IRadarLog log) {
        if (writer == null) {
            try {
                lock.lock();
                if (writer == null) { // 直到第一次记录日志才开始初始化
                    // Any content at all (length > 0) is inspected here, while the writers
                    // themselves treat 1 byte as empty.
                    if (logFile.exists() && logFile.length() > 0) { // 文件存在并且有东西 就 IO 读取文件里面的东西
                        String logFileStr = null;
                        try {
                            logFileStr = RadarIOUtils.readStr(logFile);
                        } catch (IOException e) {
                            RadarDebugger.printStackTraces(e);
                        }
                        // Null also covers the case where readStr threw, since the exception is
                        // only logged.
                        if (logFileStr == null) {
                            logFile.delete(); // 读取失败，删除文件
                            writer = new LogWriterImplAppend(logFile);

                        } else {
                            try {
                                // The parsed array is thrown away; only whether parsing succeeds
                                // matters. "[A,B]" parses, while "[A,B" left by the append writer
                                // does not.
                                new JSONArray(logFileStr);
                                // 文件存在，并且文件内容是一个合法的 JSONArray
                                writer = new LogWriterImpl(logFile);
                            } catch (JSONException e) {
                                // 追加写入的文件结尾没有 ] 字符，不是合法的 JSONArray，
                                // 所以使用追加写入类来处理
                                writer = new LogWriterImplAppend(logFile);
                            }
                        }
                    } else {
                        writer = new LogWriterImplAppend(logFile);
                    }
                }
            } finally {
                lock.unlock();
            }
            // 当日志内容中包含重要日志的时候，立即上传日志
            if (writer != null && writer instanceof DeBounceObserver) {
                ((DeBounceObserver) writer).setProcessDataListener(new DeBounceObserver.ProcessDataListener<IRadarLog>() {
                    // Runs after a batch has been written, so the important log is already in the
                    // file when the upload starts.
                    @Override
                    public void afterProcess(List<IRadarLog> logs) {
                        if (logs != null && !logs.isEmpty()) {
                            boolean containImportant = false;
                            for (IRadarLog log : logs) {
                                int type = log.getType();
                                // ANR and memory-leak logs start an upload right after the batch is written.
                                if (type == TYPE_ANR || type == TYPE_MEMORY_LEAK) {
                                    containImportant = true;
                                }
                            }
                            if (containImportant) {
                                RadarDebugger.d("contain important date, upload now");
                                // If an upload is already queued or running, this call returns
                                // without starting another.
                                RadarLogManager.getInstance().upload();
                            }
                        }
                    }
                }); // 结束监听
            }
            // Reached only by callers that saw a null writer at the start of write.
            RadarDebugger.d("use writer: " + writer.getClass().getSimpleName());
        }
        if (writer != null) {
            // 使用已经准备好的文件写入类 写入
            writer.write(log);
        }
    }

    @Override
    public void previousProcess(File logFile) {
        // With no writer chosen yet, nothing is appended, so an unclosed file is uploaded as it
        // is.
        if (writer == null) {
            return;
        }
        writer.previousProcess(logFile);
    }
}
