/*
 * Checks that the device getters return the Build release, brand and model. It also checks that
 * they report each of the three once, to a router registered with AppAsm. Telephony values are
 * read only once the phone-state permission is granted. Clearing the static caches first makes
 * each getter do a fresh, reporting read, so the extra getOSVersion call shows that a cached value
 * logs nothing.
 */
package com.talvetra.mmutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talvetra.mmutil.app.AppContext;

import info.torvemex.android.appasm.AppAsm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Device and system info, reported once to the supervision router the program hands to AppAsm. */
@RunWith(RobolectricTestRunner.class)
public class BaseDeviceUtilsTest {

    @Test
    public void deviceInfoIsReadAndLoggedOnceToTheSupervisionRouter() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        final List<String> logged = new ArrayList<>();
        // Each routed call becomes one string: the action name followed by the params values list,
        // such as "record.os[<release>]".
        AppAsm.registerRouter(SupervisionLoggerRouter.class,
                (act, params) -> logged.add(act.getAction() + params.values()));
        // Clearing these caches forces the getters below to read Build again and to log; values
        // cached by an earlier read would log nothing.
        BaseDeviceUtils.os = null;
        BaseDeviceUtils.mBrand = null;
        BaseDeviceUtils.model = null;

        assertEquals(Build.VERSION.RELEASE, BaseDeviceUtils.getOSVersion());
        assertEquals(Build.BRAND, BaseDeviceUtils.getBrand());
        assertEquals(Build.MODEL, BaseDeviceUtils.getModle());
        // This second read comes from the cache, so the log still holds exactly three entries.
        BaseDeviceUtils.getOSVersion();
        assertEquals(Arrays.asList("record.os[" + Build.VERSION.RELEASE + "]", "record.deviceInfo[" + Build.BRAND + "]",
                "record.device[" + Build.MODEL + "]"), logged);
        assertEquals("no message", BaseDeviceUtils.getBaseband());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460011234567890");
        shadowOf(tm).setSimOperator("46001");
        // Without READ_PHONE_STATE the subscriber id comes back empty, even though the shadow
        // already holds one.
        assertEquals("", BaseDeviceUtils.getSimSubscriberId());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("460011234567890", BaseDeviceUtils.getSimSubscriberId());
        // The SIM operator code set above is expected to map to these two operator names.
        assertEquals("unicom", BaseDeviceUtils.getSmsPayOperator());
        assertEquals("cnc", BaseDeviceUtils.getOperatorStrForReferee());
    }
}
