/*
 * Checks static helpers under Robolectric: click debouncing timed by the shadow system clock, a
 * request signature, Base64 and version parsing, SIM info from a shadowed TelephonyManager, Kotlin
 * color and number formatting, and a saved device id. The SIM and device-id lookups need their
 * context setters called first.
 */
package com.talvetra.biz.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.talvetra.mmutil.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Click debounce, API sign, base64, version parse, SIM and locale info, Kotlin extensions. */
@RunWith(RobolectricTestRunner.class)
public class BizUtilTest {

    @Test
    public void clicksAreDebouncedPerInterval() {
        // The first click passes. One at the same instant is refused, since the shadow clock has
        // not moved.
        assertTrue(ClickValidUtil.clickInnerShowToast("first"));
        assertFalse(ClickValidUtil.clickInnerShowToast("again"));
        ClickValidUtil.now();
        assertFalse(ClickValidUtil.clickValidNormal());
        // The test expects 400 ms to be enough for the short interval but not for the long one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        assertTrue(ClickValidUtil.clickValidShort());
        assertFalse(ClickValidUtil.clickValidLong());
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        assertTrue(ClickValidUtil.clickValidCustomTime(700));
    }

    @Test
    public void signsSortedParamsAndParsesVersionsAndBase64() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        // Expected sign: keys sorted (a before b, although b was put first), joined as key=value
        // with &, then the secret and t appended, MD5-hashed and printed as 32 lowercase hex
        // digits; %032x keeps leading zeros.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest("a=1&b=2&secret=YOUR_API_SECRET&t=100".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), CommonUtils.getAPISign(params, "100"));

        // 0xff is a negative Java byte, so the round trip also covers the high bit.
        assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, CommonUtils.decodeBase64(CommonUtils.encodeBase64(new byte[]{1, 2, (byte) 0xff})));
        assertNull(CommonUtils.encodeBase64(null));
        // Parts are scaled by 10^8, 10^5 and 10^2: 5*10^8 + 4*10^5 + 2*10^2 = 500400200. A missing
        // patch counts as 0, as in 11.2, and a non-numeric part gives -1.
        assertEquals(500400200, CommonUtils.getVersionFromString("5.4.2"));
        assertEquals(1100200000, CommonUtils.getVersionFromString("11.2"));
        assertEquals(-1, CommonUtils.getVersionFromString("5.x"));
    }

    @Test
    public void simInfoAndExtensions() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO code is stored in lower case and expected back in upper case.
        shadowOf(tm).setSimCountryIso("ph");
        shadowOf(tm).setSimOperatorName("Carrier");
        UtilKit.setContext(app);
        assertEquals("PH", PhoneUtil.getSimCountryIso());
        assertEquals("Carrier", PhoneUtil.getSimOperatorName());

        assertEquals(Color.rgb(1, 2, 3), ExtKtKt.rgbColor(" 1, 2,3"));
        // Fewer than three components fall back to white. Spaces around the parts are ignored.
        assertEquals(Color.WHITE, ExtKtKt.rgbColor("1,2"));
        assertEquals("1,234,567", ExtKtKt.thousandsUnit(1234567L, "en"));
        assertEquals("1.234,5", ExtKtKt.thousandsUnit(1234.5, "de"));

        // AppContext must be set before DeviceUtils reads storage. With nothing saved, the id is
        // empty.
        AppContext.init(app);
        assertEquals("", DeviceUtils.getDeviceID());
        DeviceUtils.saveDeviceID("dev-1");
        assertEquals("dev-1", DeviceUtils.getDeviceID());
    }
}
