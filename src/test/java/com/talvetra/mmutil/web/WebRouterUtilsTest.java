/*
 * Replaces the host's web helper with a recorder and checks which helper method startOpenWebPage
 * and interceptWebIntent call, and with which intent extras. A plain URL goes to the ordinary web
 * page with the config's result code. A URL with _bid goes to the mk page with -1, whether it is
 * wrapped in a redirect URL's url parameter or given as a JSON descriptor with prefetch and
 * params. Interception takes over only intents aimed at the helper's web activity class whose data
 * carries _bid.
 */
package com.talvetra.mmutil.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Web pages opened through the host's helper, and web intents taken over for the mk page. */
@RunWith(RobolectricTestRunner.class)
public class WebRouterUtilsTest {
    /**
     * The class name the helper reports for its web activity; interception compares intent
     * components against it.
     */
    private static final String WEB_ACTIVITY = "host.WebActivity";
    /**
     * Static so that the anonymous helper can record into them; both lists are cleared before each
     * test.
     */
    private static final List<String> calls = new ArrayList<>();
    private static final List<Intent> intents = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        calls.clear();
        intents.clear();
        // A fresh recording helper is installed for every test, so each test sees only its own
        // calls.
        WebRouterUtils.initOpenHelper(new WebRouterUtils.OpenWebHelper() {
            public void openWebActivityForResult(Context c, Intent i, int code) { record("web" + code, i); }
            public void openMkWebActivityForResult(Context c, Intent i, int code) { record("mk" + code, i); }
            public void changeIntentTargetToMk(Context c, Intent i) { record("retarget", i); }
            public String getWebViewActivityClassName() { return WEB_ACTIVITY; }
        });
    }

    private static void record(String call, Intent intent) {
        calls.add(call);
        intents.add(intent);
    }

    @Test
    public void opensPlainPagesAndRoutesBidPagesToMk() throws Exception {
        WebRouterUtils.startOpenWebPage(context, new WebRouterConfig.Builder()
                .url("https://h.example/a").title("T").resultCode(7).build());
        String wrapped = "https://www.redirect.example/checkurl/?url=" + URLEncoder.encode("https://h.example/b?_bid=3", "UTF-8");
        // Only the wrapped inner URL has _bid; the full wrapped URL is passed on unchanged as
        // param_start_url.
        WebRouterUtils.startOpenWebPage(context, new WebRouterConfig.Builder().url(wrapped).build());
        // The descriptor's url, prefetch and params fields become three separate extras, the last
        // two as JSON text.
        String descriptor = "{\"url\":\"https://h.example/c?_bid=9\",\"prefetch\":[\"p1\"],\"params\":{\"k\":1}}";
        WebRouterUtils.startOpenWebPage(context, new WebRouterConfig.Builder().url(descriptor).build());

        // Configs built without a result code reach the helper with -1.
        assertEquals(List.of("web7", "mk-1", "mk-1"), calls);
        assertEquals("https://h.example/a", intents.get(0).getStringExtra("webview_url"));
        assertEquals("T", intents.get(0).getStringExtra("webview_title"));
        assertEquals(wrapped, intents.get(1).getStringExtra("param_start_url"));
        assertEquals("https://h.example/c?_bid=9", intents.get(2).getStringExtra("param_start_url"));
        assertEquals("[\"p1\"]", intents.get(2).getStringExtra("PARAM_PRE_FETCHE"));
        assertEquals("{\"k\":1}", intents.get(2).getStringExtra("PARAMS_FOR_URL"));
    }

    @Test
    public void interceptsOnlyWebActivityIntentsWithBid() {
        // A web-activity intent whose data has _bid is rewritten in place: the component is
        // dropped, the package is set to this app and the URL is copied to param_start_url.
        Intent bid = new Intent().setComponent(new ComponentName(context, WEB_ACTIVITY)).setData(Uri.parse("https://h.example/p?_bid=1"));
        assertTrue(WebRouterUtils.interceptWebIntent(context, bid));
        assertNull(bid.getComponent());
        assertEquals(context.getPackageName(), bid.getPackage());
        assertEquals("https://h.example/p?_bid=1", bid.getStringExtra("param_start_url"));

        // With no _bid URL in its data, this intent is left to the web activity.
        Intent plain = new Intent().setComponent(new ComponentName(context, WEB_ACTIVITY)).putExtra("webview_url", "https://h.example/p");
        assertFalse(WebRouterUtils.interceptWebIntent(context, plain));
        // Same _bid data but a different component: the intent is not taken over.
        Intent other = new Intent().setComponent(new ComponentName(context, "host.Other")).setData(Uri.parse("https://h.example/p?_bid=1"));
        assertFalse(WebRouterUtils.interceptWebIntent(context, other));
        // Only the accepted intent reached changeIntentTargetToMk.
        assertEquals(List.of("retarget"), calls);
    }
}
