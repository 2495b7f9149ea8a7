/*
 * Calls the boot-integrity detector, the installation id and the device property helpers as a
 * caller would, after MContext has been given the application. Tests for the id and the Android ID
 * clear a static cache through reflection to act as a fresh process. The test also checks how
 * MMJSON writes string lists and supplied lists as JSON arrays.
 */
package com.talvetra.utils.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.provider.Settings;

import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.device.AndroidIDHelper;
import com.talvetra.obvavio.device.AppInfoHelper;
import com.talvetra.obvavio.device.BuildInfoHelper;
import com.talvetra.obvavio.device.MacAddressHelper;
import com.talvetra.obvavio.device.SystemSettingHelper;
import com.talvetra.obvavio.tools.MContext;
import com.talvetra.utils.tools.Instation;
import com.talvetra.utils.tools.MMJSON;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Boot integrity, installation id and device property helpers, each from its public call, and the report's JSON lists. The native codec answers null here (see MDeviceTest), so
 * every hidden name is the codec's fallback text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.talvetra.hdata.android"})
public class DeviceDataTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test sets MContext to the application before calling any helper.
        MContext.initialize(app);
    }

    @Test
    public void bootIntegrityDetectReportsItsFailureOnceAndCachesIt() {
        JSONObject result = BootIntegrityDetector.detect();
        // No key-attestation provider answers here: the result is the detector's failure record.
        assertTrue(result.toString(), result.length() > 0);
        assertTrue(result.toString(), result.toString().contains("Exception"));
        // The second call returns the very same object, so the first result is cached.
        assertSame(result, BootIntegrityDetector.detect());
    }

    @Test
    public void installationIdIsCreatedOnceAndKeptInAFile() throws Exception {
        java.lang.reflect.Field cached = Instation.class.getDeclaredField("installation_id");
        cached.setAccessible(true);
        cached.set(null, null); // a fresh process
        String id = Instation.getInstallationId(app);
        // The installation id is expected to be 36 characters long.
        assertEquals(36, id.length());
        // Once the id is cached, it is returned even when the context is null.
        assertEquals(id, Instation.getInstallationId(null));
        boolean stored = false;
        // Every file in the files directory is checked for the id, since no file name is assumed.
        for (File f : app.getFilesDir().listFiles()) {
            stored |= new String(Files.readAllBytes(f.toPath())).equals(id);
        }
        assertTrue(stored);
    }

    @Test
    public void devicePropertyHelpersReadTheDevice() throws Exception {
        // The expected ID is stored in Settings.System under the name that MMDString gives, and
        // getAndroidID has to find it there.
        Settings.System.putString(app.getContentResolver(), MMDString.decode(new byte[]{}), "system-id-7");
        // Editing the shadow's own PackageInfo makes these install and update times visible to the
        // app-info helpers.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = 1234L;
        info.lastUpdateTime = 5678L;
        // Puts the wall clock 1000 ms ahead of elapsed realtime, so the reported boot time can
        // fall between 0 and now, as checked below.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 1000);
        java.lang.reflect.Field cached = AndroidIDHelper.class.getDeclaredField("android_id");
        cached.setAccessible(true);
        cached.set(null, null); // a fresh process

        assertEquals("system-id-7", AndroidIDHelper.getAndroidID());
        assertEquals(app.getPackageName(), AppInfoHelper.getPackageName());
        assertEquals(1234L, AppInfoHelper.getAppFirstInstallTime());
        assertEquals(5678L, AppInfoHelper.getAppLastUpdateTime());
        long boot = Long.parseLong(SystemSettingHelper.getBootTime());
        assertTrue(boot > 0 && boot <= System.currentTimeMillis());
    }

    @Test
    public void codecHelpersGiveEmptyValuesWhenTheCodecAnswersNothing() {
        // Both helpers rely on the codec, which answers nothing here, so both results have zero
        // length.
        assertEquals(0, BuildInfoHelper.getBuildInfoByNative().length());
        assertEquals("", MacAddressHelper.getMacAddress());
    }

    @Test
    public void collectedListsAreWrittenAsJsonArrays() {
        // A supplier that returns null still writes an empty array, not null, and the key is kept.
        MMJSON json = new MMJSON().putStringList("tags", List.of("a", "b")).putJsonList("items", () -> null);
        assertEquals("{\"tags\":[\"a\",\"b\"],\"items\":[]}", json.toString());
    }
}
