/*
 * Runs DownloadManager against a local stub HTTP server whose files are random bytes registered
 * with ApiEndpoints.putFile. setUp re-initialises the shared singleton with a ReportCallback that
 * collects failure reports as "tag:response" strings and CDN success summaries as JSON strings,
 * which the tests then inspect. Sync downloads call their listeners off the test thread, so those
 * tests wait on latches. NoCDN downloads post their callbacks to the main looper, so that test
 * idles it in a polling loop. The cases are pause then Range resume, unknown content length, a
 * 404, and a restart racing the paused transfer's end.
 */
package com.talvetra.mdp.netlib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ApiEndpoints;
import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Copy-on-write because reports can be added from download threads while the test reads the
     * list.
     */
    private final List<String> failReports = new CopyOnWriteArrayList<>();
    /**
     * A blocking queue so the test can wait, with a timeout, for the CDN report that arrives after
     * onDownloadSuccess.
     */
    private final BlockingQueue<String> cdnReports = new LinkedBlockingQueue<>();
    /**
     * The singleton is shared across tests and reinitialised in setUp with fresh callbacks.
     */
    private final DownloadManager manager = DownloadManager.getInstance();
    private String dir;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new temp directory per test keeps a partial file left by one test from being resumed
        // by another.
        dir = Files.createTempDirectory("dl").toString();
        manager.init(app, new DownloadManager.ReportCallback() {
            @Override
            public void report(String tag, String response) {
                failReports.add(tag + ":" + response);
            }

            @Override
            public void downloadSuc(String tag, String totalInfo, String totalTime) {
                cdnReports.add(totalInfo);
            }
        });
    }

    /**
     * Seeds Random with the size, so a given size always yields the same bytes, serves them under
     * the given name, and returns them for byte-by-byte comparison.
     */
    private static byte[] file(String name, int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        ApiEndpoints.putFile(name, data);
        return data;
    }

    /** A download paused part-way from the main thread resumes from the bytes kept (Range), then reports its CDN timings. */
    @Test
    public void pausedDownloadResumesAndReports() throws Exception {
        byte[] data = file("game.bin", 2_000_000);
        String url = LocalServer.start().baseUrl() + "/files/game.bin";
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        manager.startSyncDownload(url, dir, "game.bin", new DownloadListener() {
            @Override
            public void onDownloadSuccess(String downloadUrl, String filePath, long size) {
            }

            @Override
            public void onDownloadProgress(String downloadUrl, int cur, long total, long offset) {
                // Fires only on progress strictly between 0 and total, so the pause lands
                // mid-transfer; for 2_000_000 bytes, offsets 0 and 2_000_000 are ignored.
                if (offset > 0 && offset < total) started.countDown();
            }

            @Override
            public void onDownloadFail(String downloadUrl) {
                // A paused sync download ends through onDownloadFail, which is what this latch
                // waits for.
                paused.countDown();
            }
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));
        manager.pauseDownload(url); // the test thread is the main thread
        assertTrue(paused.await(10, TimeUnit.SECONDS));
        long kept = new File(dir, "game.bin").length();
        // The partial file must hold some but not all bytes, and its length is the point the
        // resume is expected to start from.
        assertTrue(kept > 0 && kept < data.length);

        CountDownLatch done = new CountDownLatch(1);
        // The sentinel -1 lets compareAndSet keep only the offset of the first progress call.
        AtomicLong firstOffset = new AtomicLong(-1);
        AtomicReference<String> success = new AtomicReference<>();
        manager.startSyncDownload(url, dir, "game.bin", new DownloadListener() {
            @Override
            public void onDownloadSuccess(String downloadUrl, String filePath, long size) {
                success.set(downloadUrl + " " + filePath + " " + size);
                done.countDown();
            }

            @Override
            public void onDownloadProgress(String downloadUrl, int cur, long total, long offset) {
                firstOffset.compareAndSet(-1, offset);
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        String path = new File(dir, "game.bin").getAbsolutePath();
        assertEquals(url + " " + path + " " + data.length, success.get());
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        // The first progress offset equals the kept length, showing the second download counted
        // the existing bytes rather than restarting at 0.
        assertEquals(kept, firstOffset.get());
        List<ApiEndpoints.Request> requests = ApiEndpoints.requests();
        // The last request carries an open-ended Range starting at the kept length, for example
        // "bytes=812345-"; the stub records header names in lower case.
        assertEquals("bytes=" + kept + "-", requests.get(requests.size() - 1).headers.get("range"));
        JSONObject report = new JSONObject(cdnReports.poll(10, TimeUnit.SECONDS)); // sent after onDownloadSuccess
        assertEquals("127.0.0.1", report.getString("server_ip"));
        // A ranged request is answered with 206 Partial Content, and the CDN report carries that
        // status along with the server IP and connect time.
        assertEquals(206, report.getInt("status_code"));
        assertTrue(report.has("connect_time"));
    }

    /** A file of unknown length downloads (progress 0 %), a missing one ends in the failure path. */
    @Test
    public void unknownLengthAndMissingFile() throws Exception {
        // The chunked=1 query makes the stub send this file without a length, so each progress
        // call's cur stays 0.
        byte[] data = file("stream.bin", 100_000);
        String base = LocalServer.start().baseUrl() + "/files/";
        List<Integer> percents = new CopyOnWriteArrayList<>();
        AtomicReference<String> result = new AtomicReference<>();
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadSuccess(String downloadUrl, String filePath, long size) {
                result.set(filePath);
            }

            @Override
            public void onDownloadProgress(String downloadUrl, int cur, long total, long offset) {
                percents.add(cur);
            }

            @Override
            public void onDownloadFail(String downloadUrl) {
                result.set("fail " + downloadUrl);
            }
        };
        manager.startOneStepDownload(base + "stream.bin?chunked=1", dir, "stream.bin", listener);
        // Reads result straight after the call, relying on startOneStepDownload having finished
        // and called the listener before it returns.
        assertArrayEquals(data, Files.readAllBytes(new File(result.get()).toPath()));
        assertTrue(percents.stream().allMatch(p -> p == 0));

        manager.startOneStepDownload(base + "none.bin", dir, "none.bin", listener);
        assertEquals("fail " + base + "none.bin", result.get());
        // A 404 both calls onDownloadFail and sends a report tagged "download_fail" whose response
        // text contains the status.
        assertTrue(failReports.get(failReports.size() - 1).startsWith("download_fail:"));
        assertTrue(failReports.get(failReports.size() - 1).contains("404"));
    }

    /** A download paused and started again before the cancelled transfer's end comes runs on for the new listener. */
    @Test
    public void restartBeforePausedEndGoesToNewListener() throws Exception {
        // 2_000_000 bytes, so the transfer is still running when the pause comes.
        byte[] data = file("level.bin", 2_000_000);
        String url = LocalServer.start().baseUrl() + "/files/level.bin";
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        manager.startNoCDNDownload(url, dir, "level.bin", new Events(first));
        for (int i = 0; i < 1000 && first.isEmpty(); i++) { // callbacks come on this, the main, thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Pausing cancels the transfer, but its end callback is queued on the main looper and not
        // yet run.
        manager.pauseDownload(url);
        Thread.sleep(300); // the transfer stops; its end waits on the main thread
        // Starts the same URL again before idling, so the new transfer begins while the cancelled
        // one's end is still pending.
        manager.startNoCDNDownload(url, dir, "level.bin", new Events(second));
        for (int i = 0; i < 1000 && !second.contains("success") && !second.contains("fail"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The pending end is delivered as "fail" to the first listener only, and the second
        // transfer finishes normally for its own listener.
        assertEquals(List.of("progress", "fail"), first);
        assertEquals(List.of("progress", "success"), second);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "level.bin").toPath()));
    }

    /** Records the first progress part-way and the ends a listener hears. */
    private static final class Events implements DownloadListener {
        /**
         * Shared with the test, which polls it from the main thread.
         */
        private final List<String> events;

        Events(List<String> events) {
            this.events = events;
        }

        @Override
        public void onDownloadSuccess(String downloadUrl, String filePath, long size) {
            events.add("success");
        }

        @Override
        public void onDownloadProgress(String downloadUrl, int cur, long total, long offset) {
            // Records "progress" only while the list is empty and only for an offset strictly
            // between 0 and total, so each listener logs at most one such entry ahead of its end
            // event.
            if (events.isEmpty() && offset > 0 && offset < total) events.add("progress");
        }

        @Override
        public void onDownloadFail(String downloadUrl) {
            events.add("fail");
        }
    }
}
