package com.mm.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mm.radar.api.RadarAPI;
import com.mm.radar.config.ConfigManager;
import com.mm.radar.log.RadarLogManager;
import com.mm.radar.observer.DeBounceObserver;
import com.mm.radar.pagepath.PageManager;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarUtil;
import com.mm.rifle.Radar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.LocalServer;
import stubserver.RadarEndpoints;

/**
 * Radar in one run: radar keeps process-wide state (one Application, one Matrix, one
 * log manager), so its parts are checked in the order an app meets them. Instrumenting the native
 * codec's package lets the device id (MMUID) run on its path for a missing library (README); the
 * set of instrumented packages, unlike any other test class's, gives this class its own sandbox,
 * so no other class's Radar.init (run once per process) comes first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.talvetra.hdata.android", "com.mm.radar.walle"})
public class RadarTest {

    private static final String APP_ID = "radar-test-app";

    /** Keeps itself after it is destroyed: the leak the memory plugin must find. */
    public static class LeakyActivity extends Activity {
        static LeakyActivity sLeaked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sLeaked = this;
        }
    }

    static class NoteLog extends IRadarLog {
        @Override
        public int getType() {
            return Kit.TYPE_LAG;
        }
    }

    static class NoteKit extends Kit {
        final NoteLog log = new NoteLog();

        @Override
        public int getType() {
            return TYPE_LAG;
        }

        @Override
        protected void innerStart() {
            recordLog(log);
        }
    }

    @Test
    public void radarStartsFromServerConfigAndUploadsAnrLeakKitAndPageLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = LocalServer.start().pointSdkHere().baseUrl();
        JSONObject serverConfig = new JSONObject().put("anrUploadRatio", 1).put("memLeakUploadRatio", 1)
                .put("lagUploadRatio", 0).put("slowUploadRatio", 0).put("memPeakUploadRatio", 0);
        RadarEndpoints.setClientConfig(APP_ID, serverConfig);
        ApmGlobals.Instance.init(app, VersionType.Release, APP_ID, 7L, "1.2.3", null, "gp", null);
        // as under Unity, the game's activity is already running when the SDK starts
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create().start().resume();

        // A new user on the release strategy (all off) starts nothing until the server config
        // comes; its ratios (1 and 0) are drawn, saved with the day, and the plugins then start.
        Radar.INSTANCE.init(app, ApmStrategyKt.defaultStrategy(VersionType.Release), VersionType.Release, lib -> { });
        assertFalse(ConfigManager.INSTANCE.getLocalStrategy().anrOpen);
        waitFor("server config", 25000, () -> ConfigManager.INSTANCE.getLocalStrategy().anrOpen);
        idleMain(500);
        ApmStrategy local = ConfigManager.INSTANCE.getLocalStrategy();
        assertTrue(local.memoryLeakOpen);
        assertFalse(local.lagOpen);
        Map<String, String> request = RadarEndpoints.configRequests().get(0);
        assertEquals("0", request.get("anrStart"));
        assertEquals("1.2.3(7)", request.get("appVersion"));
        assertEquals("", request.get("userId"));
        long anrDrawnAt = savedLocalConfig(app).getLong("anrUploadRatio_previousCalculateTimeMillis");
        // same day: the unchanged ANR ratio is not drawn again, the changed memory-peak ratio is
        RadarEndpoints.setClientConfig(APP_ID, serverConfig.put("memPeakUploadRatio", 1));
        ConfigManager.INSTANCE.fetchServerConfig(null);

        // A main looper blocked past the ANR timeout gives an ANR log with the main thread's
        // stack, uploaded at once.
        new Handler(Looper.getMainLooper()).post(RadarTest::blockMainThread);
        shadowOf(Looper.getMainLooper()).idle();
        waitForLog(3, log -> new JSONArray(log.getString("_archive_stack/" + log.getString("stackfile")))
                .getJSONObject(0).toString().contains("blockMainThread"));

        // Kit.recordLog writes through the interceptor and writer chain; an upload that fails
        // keeps its archive, which is sent after the next success.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = RadarUtil.getTotalRamInBytes() / 4;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        NoteKit kit = new NoteKit();
        kit.start();
        File storage = RadarFileConfig.getLogStorageFile();
        waitFor("kit log written", 5000, () -> storage.exists() && read(storage).contains(kit.log.getLogId()));
        JSONArray stored = new JSONArray(read(storage) + "]");
        JSONObject written = stored.getJSONObject(0);
        for (int i = 1; !kit.log.getLogId().equals(written.getString("logId")); i++) written = stored.getJSONObject(i);
        assertEquals("1.2.3(7)", written.getString("appVersion"));
        assertEquals(25, written.getInt("ramLeft"));
        RadarAPI.UPLOAD_FILE_URL = base + "/no-such-endpoint";
        RadarLogManager.getInstance().upload();
        File logsDir = RadarFileConfig.getLogHomeDir().getParentFile();
        waitFor("failed archive kept", 5000, () -> keptArchives(logsDir) > 0);
        RadarAPI.UPLOAD_FILE_URL = base + RadarEndpoints.UPLOAD_PATH;

        // The app stays in the foreground while one activity follows the game's; an
        // activity's create/resume/destroy go into the page path; going to the background uploads
        // (and resends the kept archive) and reports the page names; the activity still held
        // after destroy gives a leak log with its reference chain.
        game.pause();
        ActivityController<LeakyActivity> controller = Robolectric.buildActivity(LeakyActivity.class).create().start().resume();
        game.stop();
        assertTrue(PageManager.getInstance().isAppForeground());
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(PageManager.getInstance().isAppForeground());
        JSONArray paths = PageManager.getInstance().getAllPaths();
        assertTrue(paths.toString(), paths.toString().contains("LeakyActivity_create")
                && paths.toString().contains("LeakyActivity_destroy"));
        waitFor("page records", 5000, () -> RadarEndpoints.pageReports().stream().anyMatch(pages ->
                APP_ID.equals(pages.optString("appid"))
                        && pages.optString("completePageNameArray").contains(LeakyActivity.class.getName())));
        waitForLog(Kit.TYPE_LAG, log -> kit.log.getLogId().equals(log.getString("logId")));
        waitFor("kept archive resent", 5000, () -> keptArchives(logsDir) == 0);

        JSONObject leak = waitForLog(5, log -> LeakyActivity.class.getName().equals(log.getString("completePageName")));
        JSONObject reference = new JSONArray(leak.getString("_archive_stack/" + leak.getString("leakedFile")))
                .getJSONObject(0).getJSONArray("leakList").getJSONObject(0);
        assertEquals("static", reference.getString("referenceType"));
        assertEquals("sLeaked", reference.getString("referenceName"));

        // Daily sampling, checked after the second fetch has come
        waitFor("second fetch", 15000, () -> ConfigManager.INSTANCE.getLocalStrategy().memoryAlertOpen);
        assertEquals(anrDrawnAt, savedLocalConfig(app).getLong("anrUploadRatio_previousCalculateTimeMillis"));
        LeakyActivity.sLeaked = null;
    }

    @Test
    public void strategyMergeOrsSwitchesAndKeepsTheServerOptOut() {
        ApmStrategy mine = ApmStrategyKt.defaultReleaseStrategy();
        mine.setDonotConfigFromServer(true);
        ApmStrategy merged = mine.plus(ApmStrategyKt.defaultBetaStrategy());
        assertTrue(merged.getDonotConfigFromServer());
        assertTrue(merged.anrOpen);
        assertFalse(merged.pageLaunchTimeOpen);
    }

    @Test
    public void observerTurnedOffAndOnMidBatchKeepsOneConsumer() throws Exception {
        CountDownLatch inBatch = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<String> batches = new CopyOnWriteArrayList<>();
        DeBounceObserver<String> observer = new DeBounceObserver<String>() {
            @Override
            protected void onProcess(List<String> batch) {
                inBatch.countDown();
                // deaf to the interrupt, as a file write is
                while (batch.contains("a") && release.getCount() > 0) Thread.yield();
                batches.add(batch.toString());
            }
        };
        observer.onObserve("a");
        assertTrue(inBatch.await(5, TimeUnit.SECONDS));
        observer.setObservable(false);
        observer.setObservable(true);
        observer.onObserve("b");
        Thread.sleep(300);
        release.countDown();
        waitFor("both batches", 5000, () -> batches.size() == 2);
        assertEquals("[[a], [b]]", batches.toString());
    }

    @Test
    public void availableRamIsReadAgainOnEachCall() throws Exception {
        long first = RadarUtil.getAvailableRamInBytes();
        assertTrue(first > 0);
        ByteBuffer held = ByteBuffer.allocateDirect(64 << 20);
        for (int i = 0; i < held.capacity(); i += 4096) held.put(i, (byte) 1);
        waitFor("a new reading", 10000, () -> RadarUtil.getAvailableRamInBytes() != first);
    }

    private static void blockMainThread() {
        try {
            Thread.sleep(6500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject savedLocalConfig(Context context) throws Exception {
        return new JSONObject(context.getSharedPreferences("radar_perform_sp", Context.MODE_PRIVATE)
                .getString("radar_local_config", "{}"));
    }

    private static int keptArchives(File dir) {
        String[] names = dir.list((d, name) -> name.matches("radar_log\\d+\\.zip\\.gz"));
        return names == null ? 0 : names.length;
    }

    interface LogCheck {
        boolean test(JSONObject log) throws Exception;
    }

    /** The first uploaded log of the type that passes the check; its archive's files are added as "_archive_" keys. */
    private static JSONObject waitForLog(int type, LogCheck check) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        waitFor("uploaded log of type " + type, 20000, () -> {
            for (RadarEndpoints.Upload upload : RadarEndpoints.uploads()) {
                JSONArray logs = new JSONArray(upload.files.get("radar_log.json"));
                for (int i = 0; i < logs.length(); i++) {
                    JSONObject log = logs.getJSONObject(i);
                    if (log.getInt("logType") != type) continue;
                    for (Map.Entry<String, String> f : upload.files.entrySet()) {
                        log.put("_archive_" + f.getKey(), f.getValue());
                    }
                    if (check.test(log)) {
                        found.add(log);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get(0);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void idleMain(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Polls, running the main looper's due work meanwhile as a device's main thread would. */
    private static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
