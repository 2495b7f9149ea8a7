/*
 * Runs the device-id request with the native codec's package left uninstrumented, so its native
 * methods stay unbound and the failure is expected on onMMUIDGetError.
 */
package com.talvetra.hdata.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The device id as a device without the native codec runs it: the id request fails through its callback. */
@RunWith(RobolectricTestRunner.class)
public class MDeviceWithoutCodecTest {

    @Test
    public void theIdRequestReportsTheMissingLibraryToItsCallback() throws Exception {
        MDevice.init(RuntimeEnvironment.getApplication(), null);
        Throwable[] error = new Throwable[1];
        CountDownLatch answered = new CountDownLatch(1);
        MDevice.getMMuidV3("acc", new MDevice.MmuidCallBack() {
            @Override public void onMMUIDGetComplete(String mmuid) { answered.countDown(); }
            @Override public void onMMUIDGetError(Throwable t) { error[0] = t; answered.countDown(); }
        });
        // Either callback releases the latch, so a success shows up as a failed type check, not a
        // timeout.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // A call to an unbound native method throws UnsatisfiedLinkError, a LinkageError. The
        // message shows what arrived instead.
        assertTrue(String.valueOf(error[0]), error[0] instanceof LinkageError);
    }
}
