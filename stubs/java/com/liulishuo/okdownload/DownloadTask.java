/*
 * Stand-in for the OkDownload fork's task (the fork cannot be had): one file fetched over one
 * connection from the app's connection factory. A task for the same URL and file resumes from the
 * bytes on disk with a Range request when an earlier transfer stopped short (kept in memory for this
 * process); a 200 reply restarts the file; a second task for a file being fetched ends as SAME_TASK_BUSY.
 * Callbacks go to the main thread when setAutoCallbackToUIThread is true (the default), else to the
 * transfer thread.
 */
package com.liulishuo.okdownload;

import android.os.Handler;
import android.os.Looper;

import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.connection.DownloadConnection;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.liulishuo.okdownload.core.util.CDNUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadTask {

    private static final String TAG = "DownloadTask";
    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** Breakpoints of transfers that stopped short, by task id. */
    private static final Map<Integer, BreakpointInfo> BREAKPOINTS = new ConcurrentHashMap<>();
    /** Ids of the transfers running now; a second task for the same file ends as SAME_TASK_BUSY. */
    private static final Map<Integer, DownloadTask> RUNNING = new ConcurrentHashMap<>();
    private static final Pattern CONTENT_RANGE_TOTAL = Pattern.compile("/(\\d+)\\s*$");

    private final String url;
    private final File file;
    private final int id;
    private final int minIntervalMillis;
    private final boolean autoCallbackToUIThread;
    private final boolean switchCDN;
    private final boolean passIfAlreadyCompleted;

    private volatile boolean canceled;
    private volatile DownloadConnection connection;
    private volatile BreakpointInfo info;
    private volatile Map<String, List<String>> headers;
    private volatile int requestCode;
    private volatile String protocol;

    private DownloadTask(Builder b) {
        this.url = b.url;
        // With no filename, the name is everything after the URL's last '/', query string
        // included. OkDownload instead takes the name from the response's Content-Disposition or
        // the URL path.
        this.file = new File(b.dir, b.filename != null ? b.filename : b.url.substring(b.url.lastIndexOf('/') + 1));
        this.minIntervalMillis = b.minIntervalMillis;
        this.autoCallbackToUIThread = b.autoCallbackToUIThread;
        this.switchCDN = b.switchCDN;
        this.passIfAlreadyCompleted = b.passIfAlreadyCompleted;
        // the same URL and file keep one id, as OkDownload's breakpoint store gives them
        this.id = IDS.computeIfAbsent(url + '\n' + file.getAbsolutePath(), k -> NEXT_ID.getAndIncrement());
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public int getId() {
        return id;
    }

    public BreakpointInfo getInfo() {
        return info;
    }

    /** Reply headers of the last transfer, null before a reply. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /** Reply status code of the last transfer, 0 before a reply. */
    public int getRequestCode() {
        return requestCode;
    }

    public String getProtocol() {
        return protocol;
    }

    public void enqueue(DownloadListener4WithSpeed listener) {
        OkDownload.with().downloadDispatcher().enqueue(this, () -> run(listener));
    }

    /** Runs the whole transfer on the calling thread. */
    public void execute(DownloadListener4WithSpeed listener) {
        OkDownload.with().downloadDispatcher().execute(this, () -> run(listener));
    }

    public void cancel() {
        canceled = true;
        DownloadConnection c = connection;
        if (c != null) c.release();
    }

    private void callback(Runnable r) {
        if (autoCallbackToUIThread) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }

    private void run(DownloadListener4WithSpeed listener) {
        SpeedCalculator speed = new SpeedCalculator();
        if (canceled) {
            callback(() -> listener.taskEnd(this, EndCause.CANCELED, null, speed));
            return;
        }
        // Ids are keyed by URL plus file, so a task with another URL writing the same file gets
        // its own id and is not stopped here. OkDownload would end that task as FILE_BUSY.
        if (RUNNING.putIfAbsent(id, this) != null) {
            callback(() -> listener.taskEnd(this, EndCause.SAME_TASK_BUSY, null, speed));
            return;
        }
        try {
            download(listener, speed);
        } finally {
            RUNNING.remove(id, this);
        }
    }

    /** The task stops counting as running before its end is told, so the listener may start it again. */
    private void end(DownloadListener4WithSpeed listener, EndCause cause, Exception e, SpeedCalculator speed) {
        RUNNING.remove(id, this);
        callback(() -> listener.taskEnd(this, cause, e, speed));
    }

    private void download(DownloadListener4WithSpeed listener, SpeedCalculator speed) {
        callback(() -> listener.taskStart(this));
        if (passIfAlreadyCompleted && file.exists() && !BREAKPOINTS.containsKey(id)) {
            end(listener, EndCause.COMPLETED, null, speed);
            return;
        }
        String target = url;
        int attempts = CDNUtils.isRetry() ? 2 : 1;
        for (int attempt = 1; ; attempt++) {
            try {
                transfer(target, listener, speed);
                BREAKPOINTS.remove(id);
                end(listener, EndCause.COMPLETED, null, speed);
                return;
            } catch (IOException e) {
                if (canceled) {
                    end(listener, EndCause.CANCELED, null, speed);
                    return;
                }
                if (attempt < attempts) {
                    target = nextTarget(target, attempt);
                    DownloadKit.report("download_retry", e + ";url =" + target);
                    continue;
                }
                Util.w(TAG, "download failed " + url + ": " + e);
                long total = info != null ? info.getTotalLength() : 0;
                callback(() -> listener.downloadFail(this, e, total));
                end(listener, EndCause.ERROR, e, speed);
                return;
            }
        }
    }

    /** With setSwitchCDN(true) a retry goes to the next CDN host of CDNUtils, else to the same URL. */
    private String nextTarget(String current, int attempt) {
        List<String> hosts = CDNUtils.getDnsList();
        if (!switchCDN || hosts.isEmpty()) return current;
        try {
            URL u = new URL(current);
            return new URL(u.getProtocol(), hosts.get((attempt - 1) % hosts.size()), u.getPort(), u.getFile()).toString();
        } catch (IOException e) {
            return current;
        }
    }

    private void transfer(String target, DownloadListener4WithSpeed listener, SpeedCalculator speed) throws IOException {
        BreakpointInfo saved = BREAKPOINTS.get(id);
        long offset = 0;
        if (saved != null && saved.getTotalLength() > 0 && file.length() < saved.getTotalLength()) {
            offset = file.length();
        }
        DownloadConnection c = OkDownload.with().connectionFactory().create(target);
        connection = c;
        try {
            if (canceled) throw new IOException("canceled");
            // Only a Range header is sent on resume. OkDownload also sends the saved ETag as
            // If-Match, so here a file that changed on the server is appended to unnoticed.
            if (offset > 0) c.addHeader("Range", "bytes=" + offset + "-");
            DownloadConnection.Connected reply = c.execute();
            requestCode = reply.getResponseCode();
            headers = reply.getResponseHeaderFields();
            protocol = reply.getProtocol();
            boolean fromBreakpoint = offset > 0 && requestCode == 206;
            if (requestCode < 200 || requestCode > 299) {
                throw new IOException("Response code is " + requestCode + " for " + target);
            }
            if (!fromBreakpoint) offset = 0;
            long total = totalLength(reply, offset);
            BreakpointInfo current = new BreakpointInfo(total, offset);
            info = current;
            BREAKPOINTS.put(id, current);
            callback(() -> listener.infoReady(this, current, fromBreakpoint, new Listener4SpeedAssistExtend.Listener4SpeedModel()));

            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            long done = offset;
            long lastCallback = System.currentTimeMillis();
            try (InputStream in = reply.getInputStream(); OutputStream out = new FileOutputStream(file, fromBreakpoint)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    done += n;
                    speed.downloading(n);
                    long now = System.currentTimeMillis();
                    if (now - lastCallback >= minIntervalMillis) {
                        lastCallback = now;
                        long at = done;
                        callback(() -> listener.progress(this, at, speed));
                    }
                }
            }
            long at = done;
            callback(() -> listener.progress(this, at, speed));
            if (total > 0 && done != total) {
                throw new IOException("stream ended at " + done + " of " + total + " bytes");
            }
            Util.d(TAG, "downloaded " + url + " (" + done + " bytes, " + speed + ")");
        } finally {
            connection = null;
            c.release();
        }
    }

    /** The file's whole length: from Content-Range on a 206, else Content-Length; 0 when unknown. */
    private static long totalLength(DownloadConnection.Connected reply, long offset) {
        String range = reply.getResponseHeaderField("Content-Range");
        if (offset > 0 && range != null) {
            Matcher m = CONTENT_RANGE_TOTAL.matcher(range);
            if (m.find()) return Long.parseLong(m.group(1));
        }
        String length = reply.getResponseHeaderField("Content-Length");
        try {
            return length == null ? 0 : offset + Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class Builder {
        private final String url;
        private final String dir;
        private final String filename;
        private int minIntervalMillis = 3000;
        private boolean autoCallbackToUIThread = true;
        private boolean switchCDN;
        private boolean passIfAlreadyCompleted = true;

        public Builder(String url, String dir, String filename) {
            this.url = url;
            this.dir = dir;
            this.filename = filename;
        }

        public Builder setMinIntervalMillisCallbackProcess(int millis) {
            this.minIntervalMillis = millis;
            return this;
        }

        public Builder setAutoCallbackToUIThread(boolean value) {
            this.autoCallbackToUIThread = value;
            return this;
        }

        public Builder setSwitchCDN(boolean value) {
            this.switchCDN = value;
            return this;
        }

        public Builder setPassIfAlreadyCompleted(boolean value) {
            this.passIfAlreadyCompleted = value;
            return this;
        }

        /** Accepted for the callers' sake; a transfer always uses one connection here. */
        public Builder setConnectionCount(int count) {
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
