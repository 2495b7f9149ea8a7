package com.mm.rifle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Root detection from its public call, on a build signed with test keys and on a clean one. */
@RunWith(RobolectricTestRunner.class)
public class RootUtilsTest {

    @Test
    public void testKeysCountAsRootedAndACleanBuildDoesNot() {
        ShadowBuild.setTags("test-keys");
        assertTrue(RootUtils.isDeviceRooted());
        // This host has no su, busybox, Superuser.apk or writable /data.
        ShadowBuild.setTags("release-keys");
        assertFalse(RootUtils.isDeviceRooted());
    }
}
