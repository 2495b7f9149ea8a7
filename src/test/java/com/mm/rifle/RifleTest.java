/*
 * Robolectric tests of the crash SDK against a local stub server. setUp gives every test a fresh
 * start: it points the SDK at the stub, clears the init flag, the shared ApmGlobals, the crash
 * directory and the saved android id, and installs a logger that records each message. Tests call
 * Rifle.init and then drainWorker. drainWorker queues a latch behind everything init or a report
 * put on the ordered worker, so that work has run before the test reads the crash directory, the
 * stub's received reports or the logged lines. restart repeats init in the same JVM, as the next
 * app start would.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.mm.radar.ApmGlobals;
import com.mm.radar.VersionType;
import com.mm.rifle.symbols.Symbols;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.CrashEndpoints;
import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RifleTest {
    /**
     * Robolectric's application for the running test, used as the context for init and to find the
     * crash directory and preferences.
     */
    private Application app;
    /**
     * Every message the installed Logger receives, in order. Tests search it because failures
     * inside the SDK are logged, not thrown.
     */
    private final List<String> logLines = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts pointed at the stub.
        // crashesAreStoredWithUserContextAndUploadedOnNextStart moves the host to an unreachable
        // port, so this reset matters for the tests run after it.
        System.setProperty(RifleApi.HOST_PROPERTY, LocalServer.start().baseUrl());
        // Each test starts Rifle as a fresh process would.
        Global.isInitialized = false;
        // With the globals cleared, a null afterwards shows that init did not start Radar.
        ApmGlobals.Instance.setApmGlobals(null);
        // Reports left by an earlier test would throw off the file counts asserted below.
        for (File f : CrashUtil.getDefaultCrashDir(app).listFiles()) f.delete();
        // The android id persists in this preferences file, and setAndroidId keeps the first id it
        // is given, so a leftover id would break userContextRules.
        app.getSharedPreferences("rifle_configs_androidid", Context.MODE_PRIVATE).edit().clear().commit();
        // It is installed before any init, so messages logged before initialization are captured
        // too.
        Rifle.setLogger(new Logger());
    }

    /** The main process starts Radar and the uploader; another process only crash capture. */
    @Test
    public void initStartsRadarInMainProcessOnly() throws Exception {
        // A report stored by an earlier run. Whether it survives shows whether the uploader ran.
        File stored = new File(CrashUtil.getDefaultCrashDir(app), "java_1_left.json");
        Files.write(stored.toPath(), "{\"type\":\"JAVA\"}".getBytes());
        // A ":push" suffix makes the process name differ from the package name. This init sets up
        // crash capture only: Radar and the upload of stored reports stay off.
        Rifle.init(app, "app-other", VersionType.Release, null, app.getPackageName() + ":push");
        drainWorker();
        assertTrue(Global.isInitialized);
        assertNull(ApmGlobals.Instance.getApmGlobals());
        // The file is still on disk, so the other process attempted no upload.
        assertTrue(stored.exists());

        // The flag is cleared so that the second init runs as a fresh main-process start.
        Global.isInitialized = false;
        // A null process name lets Rifle resolve the name itself. The assertion below shows it
        // resolves to the package name, the main process.
        Rifle.init(app, "app-main", VersionType.Release, null, null);
        assertEquals(app.getPackageName(), Global.curProcessName);
        assertEquals("app-main", ApmGlobals.Instance.getApmGlobals().appId);
        drainWorker();
        // After the drain, the stored report has been uploaded and deleted.
        assertFalse(stored.exists());

        // A failure on Rifle's own worker is consumed and logged, never rethrown into the game.
        ThreadUtils.execute(() -> {
            // This exception is thrown on Rifle's worker. The assertions below show it ends only
            // as a log line.
            throw new IllegalStateException("rifle bug");
        });
        drainWorker();
        assertTrue(logLines.toString(), logLines.contains("rifle worker failed"));
        // No crash file is written: a failing worker task is not stored as an app crash.
        assertEquals(0, CrashUtil.getDefaultCrashDir(app).list().length);
    }

    /** A worker-thread crash and a reported exception carry the user context and are uploaded next start. */
    @Test
    public void crashesAreStoredWithUserContextAndUploadedOnNextStart() throws Exception {
        Rifle.init(app, "app-crash", VersionType.Release, null, null);
        drainWorker();
        // The user context is set after init and before both crashes. Every report uploaded later
        // must carry it.
        Rifle.setUserId("user-7");
        Rifle.putUserKeyValue("level", 12);
        Rifle.putUserKeyValue("guild", "north");
        Rifle.setAndroidId("aid-1");
        // An uncaught exception on a named thread other than main. Joining waits for the crash
        // handling to finish before the report below.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker boom");
        }, "game-worker");
        worker.start();
        worker.join();
        Rifle.reportException(new IllegalArgumentException("reported"));
        drainWorker();
        // There is one file for the thread crash and one for the reported exception.
        assertEquals(2, CrashUtil.getDefaultCrashDir(app).list().length);

        // Next start, crash server unreachable: the reports stay for a later start.
        System.setProperty(RifleApi.HOST_PROPERTY, "http://127.0.0.1:1");
        // Port 1 on loopback normally has no listener, so the upload fails and both files must
        // stay.
        restart("app-crash");
        assertEquals(2, CrashUtil.getDefaultCrashDir(app).list().length);

        System.setProperty(RifleApi.HOST_PROPERTY, LocalServer.start().baseUrl());
        // The stub keeps reports from earlier tests, so only those received after this point are
        // checked.
        int before = CrashEndpoints.reports().size();
        restart("app-crash");
        assertEquals(0, CrashUtil.getDefaultCrashDir(app).list().length);
        List<JSONObject> uploaded = CrashEndpoints.reports().subList(before, CrashEndpoints.reports().size());
        assertEquals(2, uploaded.size());
        StringBuilder stacks = new StringBuilder();
        for (JSONObject report : uploaded) {
            JSONObject common = report.getJSONObject("common");
            assertEquals("user-7", common.getString("userId"));
            // deviceId carries the android id set above, "aid-1".
            assertEquals("aid-1", common.getString("deviceId"));
            assertEquals(12, common.getJSONObject("userAttributes").getInt("level"));
            assertEquals("north", common.getJSONObject("userAttributes").getString("guild"));
            assertEquals("app-crash", report.getString("receivedAppId"));
            // The thread names and stacks are joined so the checks below need not know which
            // report came first.
            stacks.append(report.getString("thread")).append(report.getString("stack"));
        }
        assertTrue(stacks.toString().contains("game-worker"));
        assertTrue(stacks.toString().contains("worker boom"));
        assertTrue(stacks.toString().contains("reported"));
    }

    /** Without the maker's native library capture ends on its missing-library path, logged, with no crash. */
    @Test
    public void nativeCollectorEndsOnMissingLibrary() throws Exception {
        Rifle.init(app, "app-native", VersionType.Release, null, null);
        // Both calls go through the native collector. Without its library they only log.
        Rifle.testNativeCrash();
        Rifle.testNativeThreadCrash();
        assertTrue(logLines.toString(), logLines.stream().anyMatch(l -> l.contains("native library missing")));
        assertTrue(logLines.toString(), logLines.stream().anyMatch(l -> l.contains("no test native crash")));
    }

    /** The symbol server is asked for what it lacks and then holds what was uploaded. */
    @Test
    public void systemSymbolsCheckAnswersFromUploads() throws Exception {
        Rifle.init(app, "app-symbols", VersionType.Release, null, null);
        // The temporary file's unique name goes into both uuids, so symbols the stub got in
        // earlier runs don't count as uploaded.
        File lib = File.createTempFile("libfake", ".so");
        Files.write(lib.toPath(), new byte[]{1, 2, 3});
        Symbols uploaded = new Symbols(lib.getPath(), "uuid-" + lib.getName());
        Symbols other = new Symbols("/system/lib/libother.so", "uuid-other-" + lib.getName());
        // Before any upload the server lacks both symbols, so both come back.
        assertEquals(2, RifleApi.checkSystemSymbolsIsUpload(new Symbols[]{uploaded, other}).length);
        // Only the first symbol is uploaded, and one entry comes back.
        assertEquals(1, RifleApi.uploadSystemSymbols(new Symbols[]{uploaded}).length);
        Symbols[] missing = RifleApi.checkSystemSymbolsIsUpload(new Symbols[]{uploaded, other});
        // Afterwards only the symbol that was not uploaded is reported missing.
        assertEquals(Arrays.asList(other), Arrays.asList(missing));
    }

    /** Setters before init do nothing; the android id persists; key/value limits and types hold. */
    @Test
    public void userContextRules() throws Exception {
        // Before init, nothing is stored under "aid" and a "do not initialized" message is logged.
        Rifle.setAndroidId("too-early");
        assertFalse(app.getSharedPreferences("rifle_configs_androidid", Context.MODE_PRIVATE).contains("aid"));
        assertTrue(logLines.stream().anyMatch(l -> l.contains("do not initialized")));

        Rifle.init(app, "app-user", VersionType.Release, null, null);
        Rifle.setAndroidId("first");
        // The second call is ignored: the first id stays.
        Rifle.setAndroidId("second");
        assertEquals("first", Rifle.getAndroidId());
        // Passing false lets "second" replace the stored id in the preferences.
        Rifle.setAndroidId("second", false);
        assertEquals("second", app.getSharedPreferences("rifle_configs_androidid", Context.MODE_PRIVATE).getString("aid", null));

        UserAttributes attributes = new UserAttributes();
        attributes.putUserKeyValue("n", 1);
        attributes.putUserKeyValue("s", "text");                     // a number first, then a string
        assertThrows(RuntimeException.class, () -> attributes.putUserKeyValue("n", "now text"));
        attributes.putUserKeyValue(repeat('k', 150), repeat('v', 600)); // release: cut to the limits
        // In release mode the 150-character key is cut to 100 characters and the 600-character
        // value to 500.
        assertTrue(attributes.getUserAttributes().has(repeat('k', 100)));
        assertEquals(500, attributes.getUserAttributes().getString(repeat('k', 100)).length());
        // The map already holds n, s and the 100-character key, so the loop adds key0 to key46 and
        // reaches 50 entries.
        for (int i = 0; attributes.getUserAttributes().length() < 50; i++) attributes.putUserKeyValue("key" + i, i);
        attributes.putUserKeyValue("one-too-many", "x");
        // In release mode a 51st key is dropped without an error.
        assertFalse(attributes.getUserAttributes().has("one-too-many"));

        Global.debuggable = true;                                         // debug: over the limit is refused
        assertThrows(IllegalArgumentException.class, () -> new UserAttributes().putUserKeyValue(repeat('k', 101), "v"));
        // debuggable is static, so it is set back for the later tests in this JVM.
        Global.debuggable = false;
    }

    /**
     * Runs init again as a new app start: clearing the flag lets init proceed, and the drain waits
     * for the report uploads it queues.
     */
    private void restart(String appId) throws Exception {
        Global.isInitialized = false;
        Rifle.init(app, appId, VersionType.Release, null, null);
        drainWorker();
    }

    /** Rifle's worker runs tasks in order, so a latch task marks the end of everything queued before it. */
    private static void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.execute(done::countDown);
        // Thirty seconds leaves room for the uploads queued ahead of the latch. A timeout fails
        // the test.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /**
     * Builds a string of n copies of c, used for the length limits.
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * Each level keeps only the message and drops the tag. printError keeps the error's string
     * form, so tests match on text.
     */
    private class Logger implements ICrashLog {
        @Override public void v(String tag, String message) { logLines.add(message); }
        @Override public void d(String tag, String message) { logLines.add(message); }
        @Override public void i(String tag, String message) { logLines.add(message); }
        @Override public void w(String tag, String message) { logLines.add(message); }
        @Override public void e(String tag, String message) { logLines.add(message); }
        @Override public void printError(String tag, Throwable error) { logLines.add(String.valueOf(error)); }
    }
}
