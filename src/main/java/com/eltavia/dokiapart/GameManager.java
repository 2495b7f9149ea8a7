/*
 * Process-wide singleton between the Unity player and GameSdkBridge: its public methods forward
 * login, logout, tracking, push and language calls to the bridge, while the GameSdkListener
 * callbacks pass SDK events back to Unity through callUnity. It also measures notch and bottom
 * cutout heights, wraps the clipboard and builds device info strings. The Application is cached in
 * mApplication, set by init or lazily from UnityPlayer.currentActivity; several methods do nothing
 * while it is null, so init or initSdk should run first.
 */
package com.eltavia.dokiapart;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.game.sdk.bridge.GameSdkBridge;
import com.game.sdk.core.listener.GameSdkListener;
import com.eltavia.dokiapart.Notch.INotchScreen;
import com.eltavia.dokiapart.Notch.NotchScreenManager;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GameManager implements GameSdkListener {

    private static final String Tag = "Game";
    private Application mApplication;
    /**
     * Set by login and cleared by logout whatever the bridge call did; nothing here checks the
     * SDK's own login state.
     */
    private boolean mLoggedIn = false;
    private boolean mSdkInitialized = false;
    /**
     * Both heights start at 0 and stay 0 until the asynchronous notch callback has run
     * calculateNotch.
     */
    private int mNotchHeight = 0;
    private int mBottomHeight = 0;

    private GameManager() {
    }
    /**
     * The holder class is loaded only on the first getInstance call, which gives lazy, thread-safe
     * creation of the single instance.
     */
    private static class SingletonHolder {
        private static final GameManager INSTANCE = new GameManager();
    }
    public Application getApplication() {
        return mApplication;
    }
    public static GameManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    public void init(Activity activity) {
        this.mApplication = activity.getApplication();

        // NotchInfo
        GameLog.i(Tag, "init()");
        // The result arrives through a callback, so the notch heights may still be 0 right after
        // init returns.
        NotchScreenManager.getInstance().getNotchInfo(activity, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                GameLog.i(Tag, "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        GameLog.i(Tag, "notch screen Rect =  " + rect.toShortString());
                    }

                    calculateNotch(notchScreenInfo.notchRects, activity);
                }
            }
        });
    }

    /**
     * Only cutouts touching the top edge (top == 0) or the bottom edge (bottom == heightPixels)
     * count. Example: with heightPixels 2400, a rect 0..80 sets mNotchHeight to 80, and a rect
     * 2340..2400 sets mBottomHeight to 60. Math.max keeps the largest value, and values from
     * earlier calls are never reset.
     */
    private void calculateNotch(List<Rect> notchRects, Activity activity) {
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int displayHeight = dm.heightPixels;

        for (Rect rect : notchRects) {
            if (rect.top == 0) {
                mNotchHeight = Math.max(mNotchHeight, rect.bottom);
            }
            if (rect.bottom == displayHeight) {
                mBottomHeight = Math.max(mBottomHeight, displayHeight - rect.top);
            }
        }
        GameLog.i(Tag, "notch height =  " + mNotchHeight + ", bottom height = " + mBottomHeight);
    }

    // notch 高度
    public int getNotchHeight() {
        return mNotchHeight;
    }

    // bottom 高度
    public int getBottomHeight() {
        return mBottomHeight;
    }

    /**
     * Falls back to the current Unity activity and caches its Application, so later calls and null
     * checks elsewhere see it too.
     */
    private Application resolveApplication() {
        if (mApplication != null) {
            return mApplication;
        }

        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            mApplication = activity.getApplication();
        }
        return mApplication;
    }

    // 1. Initialize SDK
    public void initSdk(String initializationDataJson) {
        Application app = resolveApplication();
        if (app == null) {
            GameLog.i(Tag, "initSdk: application null");
            return;
        }

        // A null payload becomes an empty JSON object.
        String initData = initializationDataJson != null ? initializationDataJson : "{}";

        // Only the first successful call initializes the SDK; later calls just rebind this object
        // as listener. The flag is set after initSDK, so if initSDK throws, the next call tries
        // again.
        if (!mSdkInitialized) {
            GameSdkBridge.INSTANCE.initSDK(app, this, initData);
            mSdkInitialized = true;
            GameLog.i(Tag, "initSdk: initialized");
        } else {
            GameSdkBridge.INSTANCE.setListener(this);
            GameLog.i(Tag, "initSdk: listener rebound");
        }
    }

    // 2. Login
    public void login(String loginData) {
        GameSdkBridge.INSTANCE.onLogIn(loginData);
        GameLog.i(Tag, "login " + summarizeLoginParams(loginData));
        mLoggedIn = true;
    }

    /**
     * Logs only a shape summary, never the user id itself. Example:
     * {"userId":"abc","isRegister":true} gives "userIdLen=3 isRegister=true", while non-JSON or
     * invalid JSON gives "len=" plus the raw length.
     */
    private static String summarizeLoginParams(String loginData) {
        if (loginData == null || loginData.isEmpty()) {
            return "empty";
        }
        String trimmed = loginData.trim();
        if (!trimmed.startsWith("{")) {
            return "len=" + loginData.length();
        }
        try {
            JSONObject o = new JSONObject(trimmed);
            int userIdLen = o.optString("userId", "").length();
            boolean isRegister = o.optBoolean("isRegister", false);
            return "userIdLen=" + userIdLen + " isRegister=" + isRegister;
        } catch (Exception ignored) {
            return "len=" + loginData.length();
        }
    }

    // 3. Logout
    public void logout(String userId) {
        String resolvedUserId = resolveLogoutUserId(userId);
        GameSdkBridge.INSTANCE.onLogout(resolvedUserId);
        mLoggedIn = false;
    }

    /**
     * Accepts either a plain id or JSON carrying userId. Example: {"userId":"42"} gives "42". A
     * plain id is returned untrimmed, and JSON without a non-empty userId, or that fails to parse,
     * returns the whole input string unchanged.
     */
    private static String resolveLogoutUserId(String userIdOrJson) {
        if (userIdOrJson == null || userIdOrJson.isEmpty()) {
            return "";
        }
        String trimmed = userIdOrJson.trim();
        if (!trimmed.startsWith("{")) {
            return userIdOrJson;
        }
        try {
            JSONObject o = new JSONObject(trimmed);
            String uid = o.optString("userId", "");
            if (!uid.isEmpty()) {
                return uid;
            }
        } catch (Exception e) {
            GameLog.i(Tag, "logout: failed to parse userId from json: " + e.getMessage());
        }
        return userIdOrJson;
    }

    // 4. IsLoggedIn
    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void requestPushAuthorization(String configJson) {
        // Uses the current Unity activity, not the cached Application, because the bridge call
        // takes an Activity.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            GameLog.i(Tag, "[Push] requestPushAuthorization: activity null");
            return;
        }

        String config = configJson != null ? configJson : "{}";
        GameSdkBridge.INSTANCE.requestPushAuthorization(activity, config);
    }

    // 5. Track Event
    public void onTrackEvent(String eventName, String step, String params) {
        // Does not call resolveApplication, so it relies on init or initSdk having set
        // mApplication beforehand.
        if (mApplication == null) {
            GameLog.w(Tag, "onTrackEvent(), mApplication is null");
            return;
        }

        // Null name and step become empty strings; params is passed through unchanged, including
        // null.
        GameSdkBridge.INSTANCE.onTrackEvent(eventName != null ? eventName : "", step != null ? step : "", params);
    }

    // 6. Report network metrics
    public void reportNetworkMetricsWithMessage(String metricsJson) {
        // Null or empty metrics are skipped, and any exception from the bridge is swallowed so
        // reporting never fails the caller.
        if (metricsJson != null && !metricsJson.isEmpty()) {
            try {
                GameSdkBridge.INSTANCE.reportNetworkMetrics(metricsJson);
            } catch (Exception ignored) {
            }
        }
    }

    // 7. Notify language changed
    public void onLanguageChanged(String languageJson) {
        if (mApplication == null) {
            GameLog.i(Tag, "onLanguageChanged(), mApplication is null");
            return;
        }

        int len = languageJson != null ? languageJson.length() : 0;
        GameLog.i(Tag, "onLanguageChanged paramsLen=" + len);
        GameSdkBridge.INSTANCE.onLanguageChanged(languageJson);
    }

    // 8. Localization
    public void requestLocalize(String key) {
        // Sends the key to Unity; localize is the entry point for the reply and only logs the key
        // and the value's length.
        callUnity("unity.localize", key);
    }

    public void localize(String key, String value) {
        int len = value != null ? value.length() : 0;
        GameLog.i(Tag, "localize key=" + key + " valueLen=" + len);
    }

    // SDK -> App callbacks
    @Override
    public String trackEvent(String params) {
        // Forwards the SDK's tracking request to Unity and always answers the SDK with an empty
        // string.
        callUnity("unity.trackEvent", params);
        return "";
    }

    @Override
    public void onPushDidRegisterWithToken(String token) {
        // An empty or null token is dropped, not forwarded.
        if (token == null || token.isEmpty()) {
            return;
        }
        GameLog.i(Tag, "[Push] onPushDidRegisterWithToken len=" + token.length());
        callUnity("unity.pushRegisterToken", token);
    }

    @Override
    public void onPushDidReceiveNotification(String payloadJson) {
        // A null payload is sent to Unity as an empty JSON object, so Unity always receives a JSON
        // string.
        String json = payloadJson != null ? payloadJson : "{}";
        GameLog.i(Tag, "[Push] onPushDidReceiveNotification jsonLen=" + json.length());
        callUnity("unity.pushNotification", json);
    }

    @Override
    public void onPushAuthorizationDidChange(boolean granted) {
        GameLog.i(Tag, "[Push] onPushAuthorizationDidChange granted=" + granted);
        // Builds the JSON by string concatenation, for example {"granted":true}.
        callUnity("unity.pushAuthChanged", "{\"granted\":" + granted + "}");
    }

    // 9. Call Unity helpers (overloads)
    public void callUnity(String functionName, String params) {
        UnityUtil.sendUnityMessage(functionName, params);
    }
    public void callUnity(String functionName, Object params) {
        UnityUtil.sendUnityMessage(functionName, params);
    }

    public void onDestroy() {
    }

    // 10. Clipboard methods
    public void copyToClipboard(String text) {
        if (mApplication == null) {
            GameLog.i(Tag, "copyToClipboard(), mApplication is null");
            return;
        }

        try {
            ClipboardManager clipboard = (ClipboardManager) mApplication.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // The clip is plain text with the label "text"; only the length is logged.
                ClipData clip = ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
                int len = text != null ? text.length() : 0;
                GameLog.i(Tag, "copyToClipboard textLen=" + len);
            } else {
                GameLog.i(Tag, "copyToClipboard(), clipboard service is null");
            }
        } catch (Exception e) {
            GameLog.i(Tag, "copyToClipboard(), error: " + e.getMessage());
        }
    }

    /**
     * Reads only the first item of the primary clip, and getText may be null for a non-text item,
     * which gives "". Any failure is logged and also gives "".
     */
    public String getClipboardText() {
        if (mApplication == null) {
            GameLog.i(Tag, "getClipboardText(), mApplication is null");
            return "";
        }

        try {
            ClipboardManager clipboard = (ClipboardManager) mApplication.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence text = clip.getItemAt(0).getText();
                    String value = text != null ? text.toString() : "";
                    GameLog.i(Tag, "getClipboardText textLen=" + value.length());
                    return value;
                }
            }
        } catch (Exception e) {
            GameLog.i(Tag, "getClipboardText(), error: " + e.getMessage());
        }
        return "";
    }

    // 11. Device info methods
    public String getDeviceUuid() {
        // Returns Settings.Secure.ANDROID_ID, or an empty string when no Application can be
        // resolved or the setting is null.
        Application app = resolveApplication();
        if (app == null) {
            return "";
        }
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    /**
     * Builds a query-string style line from the default locale's language and Build fields, each
     * URL-encoded with null treated as empty. Example: a brand of "Some Brand" is written as
     * BRAND=Some+Brand.
     */
    public static String getSystemInfo() {
        String lang = Locale.getDefault().getLanguage();
        String osVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String brand = Build.BRAND != null ? Build.BRAND : "";

        return "lang=" + urlEncode(lang)
                + "&os_version=" + urlEncode(osVersion)
                + "&MANUFACTURER=" + urlEncode(manufacturer)
                + "&BRAND=" + urlEncode(brand);
    }

    public static void getProductData(String productIds) {
        int len = productIds != null ? productIds.length() : 0;
        GameLog.i(Tag, "getProductData productIdsLen=" + len);
    }

    public static String getSdkVersion() {
        return "1.0.23";
    }

    public static void NotificationMessage(int id, String message, int delay, int interval, String userInfo, boolean persist) {
        int msgLen = message != null ? message.length() : 0;
        GameLog.i(Tag, "NotificationMessage messageLen=" + msgLen + " delay=" + delay + " bundle=" + userInfo);
    }

    public static int getKeyboardHeight() {
        return 0;
    }

    /**
     * UTF-8 must be supported on every Java platform, so the fallback to the raw value is not
     * expected to run.
     */
    private static String urlEncode(String value) {
        String v = value != null ? value : "";
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value != null ? value : "";
        }
    }
}
