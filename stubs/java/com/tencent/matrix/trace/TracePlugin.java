/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.trace;

import android.os.Handler;
import android.os.Looper;

import com.tencent.matrix.plugin.Plugin;
import com.tencent.matrix.report.Issue;
import com.tencent.matrix.trace.config.TraceConfig;
import com.tencent.matrix.trace.constants.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ANR watch (when the config enables it): a watcher thread posts a tick to the main looper; a tick
 * not run within 5 s means the main thread is blocked, and one "Trace_EvilMethod" issue with
 * detail {@link Constants.Type#ANR} is reported while it still is. Watching resumes once the tick
 * has run. Startup, FPS, evil-method and signal tracing need instrumentation or native hooks and
 * are not done here.
 */
public class TracePlugin extends Plugin {

    static final long ANR_TIMEOUT_MS = 5000;

    private final TraceConfig config;
    private volatile Thread watcher;

    public TracePlugin(TraceConfig config) {
        this.config = config;
    }

    @Override
    public String getTag() {
        return "Trace";
    }

    @Override
    protected void onStart() {
        if (!config.anrTraceEnable) return;
        watcher = new Thread(this::watchMainLooper, "Matrix-AnrWatcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    @Override
    protected void onStop() {
        Thread t = watcher;
        watcher = null;
        if (t != null) t.interrupt();
    }

    private void watchMainLooper() {
        Handler main = new Handler(Looper.getMainLooper());
        final Object lock = new Object();
        try {
            while (watcher == Thread.currentThread()) {
                final boolean[] ran = {false};
                main.post(() -> {
                    synchronized (lock) {
                        ran[0] = true;
                        lock.notifyAll();
                    }
                });
                synchronized (lock) {
                    long end = System.currentTimeMillis() + ANR_TIMEOUT_MS;
                    for (long left; !ran[0] && (left = end - System.currentTimeMillis()) > 0; ) {
                        lock.wait(left);
                    }
                    if (ran[0]) {
                        lock.wait(ANR_TIMEOUT_MS / 5);
                        continue;
                    }
                }
                onDetectIssue(new Issue("Trace_EvilMethod", anrContent()));
                synchronized (lock) {
                    while (!ran[0]) lock.wait();
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    private static JSONObject anrContent() {
        JSONObject content = new JSONObject();
        try {
            content.put("detail", Constants.Type.ANR);
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement frame : Looper.getMainLooper().getThread().getStackTrace()) {
                stack.append(frame).append('\n');
            }
            content.put("threadStack", stack.toString());
        } catch (JSONException ignore) {
        }
        return content;
    }
}
