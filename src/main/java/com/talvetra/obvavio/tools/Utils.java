/*
 * Obtains a device identifier (mmuid) from a server and caches it in memory and in
 * SharedPreferences. A caller asks through getMMDeviceID; the first request gathers device
 * attributes into a JSON object, encodes it with Coded, and posts it on a single background
 * thread, and the reply is handed to that caller and to every callback queued meanwhile. The lock
 * object and isFetching allow only one fetch at a time. On failure a stored value is used if one
 * exists; otherwise the caller gets an error and the next queued request starts a new fetch. The
 * small getters return cached or helper values, with null or empty mapped to "".
 */
package com.talvetra.obvavio.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talvetra.obvavio.Coded;
import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.MMDevice;
import com.talvetra.obvavio.device.AndroidIDHelper;
import com.talvetra.obvavio.device.AppInfoHelper;
import com.talvetra.obvavio.device.BuildInfoHelper;
import com.talvetra.obvavio.device.DirectoryFingerprintHelper;
import com.talvetra.obvavio.device.FileStatHelper;
import com.talvetra.obvavio.device.InstallationIDHelper;
import com.talvetra.obvavio.device.MacAddressHelper;
import com.talvetra.obvavio.device.MediaDrmIDHelper;
import com.talvetra.obvavio.device.NetworkHelper;
import com.talvetra.obvavio.device.OAIDHelper;
import com.talvetra.obvavio.device.SDCardHelper;
import com.talvetra.obvavio.device.ScreenHelper;
import com.talvetra.obvavio.device.SystemSettingHelper;
import com.talvetra.obvavio.device.oaid.IGetter;
import com.talvetra.obvavio.network.HttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//返回结果Object是 mmuid String

public class Utils {
    /**
     * Compile-time constant; while it is true, every fetch posts to OVERSEA_URL.
     */
    private final static boolean isOversea = true ;

    /**
     * Volatile so the fast path in getMMDeviceID can read it without taking the lock.
     */
    public volatile static String mmuid;
    public static final String SP_FILE_NAME = MMDString.decode(new byte[]{});
    private static final String SERVER_MMUID = MMDString.decode(new byte[]{});
    private static final String OVERSEA_URL = MMDString.decode(new byte[]{});
    private static final String CHINA_URL = MMDString.decode(new byte[]{});
    private static final String TEST_URL = MMDString.decode(new byte[]{});
    private static String oaid = null;
    private static final Object lock = new Object();
    /**
     * Written only while holding lock; true from the start of a fetch until it succeeds or fails
     * with an empty queue.
     */
    private static volatile boolean isFetching = false;
    /**
     * Guarded by lock; holds requests that arrived while a fetch was in flight, in arrival order.
     */
    private static final List<CallbackWithUserID> pendingCallbacks = new ArrayList<>();
    /**
     * With a single thread, fetches and their callbacks run one after another, off the caller's
     * thread.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    // 封装请求参数的内部类
    private static class CallbackWithUserID {
        MMDevice.MmuidCallBack callback;
        String userID;

        CallbackWithUserID(MMDevice.MmuidCallBack callback, String userID) {
            this.callback = callback;
            this.userID = userID;
        }
    }

    /**
     * Either answers at once from the cached mmuid, queues the callback behind a running fetch, or
     * starts a fetch. A null userID becomes "". A queued request's userID is used only if its own
     * fetch is started after an earlier fetch fails.
     */
    public static void getMMDeviceID(String userID, final MMDevice.MmuidCallBack back) {
        // 快速路径
        if (!TextUtils.isEmpty(mmuid)) {
            back.onMMUIDGetComplete(mmuid);
            return;
        }

        synchronized (lock) {
            //双重检查锁定
            if (!TextUtils.isEmpty(mmuid)) {
                back.onMMUIDGetComplete(mmuid);
                return;
            }

            // 处理空用户ID
            String finalUserID = (userID != null) ? userID : "";

            // 请求队列管理
            if (isFetching) {
                pendingCallbacks.add(new CallbackWithUserID(back, finalUserID));
                return;
            }

            isFetching = true;
            startDeviceIdFetchThread(new CallbackWithUserID(back, finalUserID));
        }
    }

    private static void startDeviceIdFetchThread(final CallbackWithUserID request) {
        // Any Throwable, whether from collecting data or from the POST, goes to handleError, so
        // isFetching is always resolved.
        executorService.submit(() -> {
            try {
                String info = collect(request.userID);
                String url;
                if (isOversea){
                    url = OVERSEA_URL;
                }
                else {
                    url = CHINA_URL;
                }
                String result = new HttpClient(url,info).doPost();
                handleSuccess(request, result);
            } catch (Throwable e) {
                handleError(request, e);
            }
        });
    }

    /**
     * Runs on the executor thread while holding lock, so callbacks run there too. An empty result
     * is stored and delivered like any other value. Because the fast path needs a non-empty mmuid,
     * the next getMMDeviceID call then fetches again.
     */
    private static void handleSuccess(CallbackWithUserID request, String result) {
        synchronized (lock) {
            mmuid = result;
            SharedPreUtils.putString(SP_FILE_NAME, SERVER_MMUID, mmuid);
            isFetching = false;

            // Each callback is wrapped separately, so one throwing callback does not stop the
            // others or leave the queue uncleared.
            try {
                // 处理当前回调
                request.callback.onMMUIDGetComplete(mmuid);
            } catch (Exception e) {
                Log.e(MMDString.decode(new byte[]{}),MMDString.decode(new byte[]{}) + e);
            }

            // 批量处理等待队列
            for (CallbackWithUserID pending : pendingCallbacks) {
                try {
                    pending.callback.onMMUIDGetComplete(mmuid);
                } catch (Exception e) {
                    Log.e(MMDString.decode(new byte[]{}),MMDString.decode(new byte[]{}) + e);
                }
            }
            pendingCallbacks.clear();
        }
    }

    /**
     * If no stored value exists, only the failing request gets the error. Example: A is fetching
     * while B and C are queued, and A fails. A is told of the error, B is removed and fetched with
     * its own userID, and C keeps waiting for B's outcome. isFetching stays true throughout.
     */
    private static void handleError(CallbackWithUserID request, Throwable e) {
        synchronized (lock) {
            // 尝试从本地获取
            String localMmuid = SharedPreUtils.getString(SP_FILE_NAME, SERVER_MMUID);
            if (!TextUtils.isEmpty(localMmuid)) {
                mmuid = localMmuid;
                // Java monitors are reentrant, so calling handleSuccess while holding lock is
                // allowed. It stores the value again, answers this request and flushes the queue.
                handleSuccess(request, mmuid);
                return;
            }

            // 错误回调处理
            try {
                request.callback.onMMUIDGetError(e);
            } catch (Exception ex) {
                Log.e(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{})+ e);
            }

            // 处理等待队列
            List<CallbackWithUserID> queue = pendingCallbacks;
            if (!queue.isEmpty()) {
                startDeviceIdFetchThread(queue.remove(0));
            } else {
                isFetching = false;
            }
        }
    }

    /**
     * The OAID is requested only while the cached oaid is empty; an error result is stored as "",
     * so it is asked for again on the next collect. The entry added below uses whatever oaid holds
     * at that moment.
     */
    private static String collect(String userID) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        MWifiInfo.initWifiManager();

        //预取获取数据
        if (TextUtils.isEmpty(oaid)) {
            try {
                OAIDHelper.getOAID(new IGetter() {
                    public void onOAIDGetComplete(String data) {
                        oaid = data;
                    }
                    public void onOAIDGetError(Exception error) {
                        oaid = "";
                    }
                });
            } catch (Throwable e) {
                oaid = "";
            }
        }

        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), AndroidIDHelper::getAndroidID);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), InstallationIDHelper::getInstallationId);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), MacAddressHelper::getMacAddress);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), MediaDrmIDHelper::getDrmUidWithTimeout);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), SystemSettingHelper::getBootTime);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), AppInfoHelper::getAppFirstInstallTime);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), AppInfoHelper::getAppLastUpdateTime);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), () -> ScreenHelper.getScreenInfo(MContext.getContext()));
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), BuildInfoHelper::getBuildInfoByNative);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), () -> SDCardHelper.getInstance().getTotalMemSize() + "");
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), NetworkHelper::getWifiBSSID);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), AppInfoHelper::getAppName);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), AppInfoHelper::getPackageName);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), SystemSettingHelper::getTimeStamp);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), () -> TextUtils.isEmpty(userID) ? "" : userID);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), DirectoryFingerprintHelper::getDirFingerprint);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), FileStatHelper::getFileStatByNative);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), () -> TextUtils.isEmpty(oaid) ? "" : oaid);
        addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), MContext::getSdkVersion);

        // 为空时重试
        if (TextUtils.isEmpty(deviceInfo.getString(MMDString.decode(new byte[]{})))){
            addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), MediaDrmIDHelper::getDrmUidWithTimeout);
        }

        if (TextUtils.isEmpty(deviceInfo.getString(MMDString.decode(new byte[]{})))){
            addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), InstallationIDHelper::getInstallationId);
        }

        if (TextUtils.isEmpty(deviceInfo.getString(MMDString.decode(new byte[]{})))){
            addDeviceInfo(deviceInfo, MMDString.decode(new byte[]{}), SystemSettingHelper::getBootTime);
        }

        // Uses the platform default charset both for the JSON bytes and for the returned String.
        // The catch repeats the same call once, and a second failure propagates to the executor
        // task.
        try {
            return new String(Coded.doCommand(deviceInfo.toString().getBytes(),0x66));
        } catch (Throwable ex) {
            return new String(Coded.doCommand(deviceInfo.toString().getBytes(),0x66));
        }
    }

    /**
     * JSONObject and JSONArray values are nested as they are, Strings are stored directly, other
     * objects are stored through toString, and null becomes "". For example, a long memory size of
     * 1024 arrives already converted to "1024" by its lambda. Any Throwable from the provider
     * stores "", so the key is present afterwards unless put itself fails.
     */
    private static void addDeviceInfo(JSONObject deviceInfo, String key, InfoProvider provider) {
        try {
            Object value = provider.getInfo();
            if (value instanceof JSONObject) {
                deviceInfo.put(key, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                deviceInfo.put(key, (JSONArray) value);
            } else if (value instanceof String) {
                deviceInfo.put(key, (String) value);
            } else {
                deviceInfo.put(key, value != null ? value.toString() : "");
            }
        } catch (Throwable e) {
            try {
                deviceInfo.put(key, "");
            } catch (JSONException ex) {
                // 忽略JSON异常
            }
        }
    }

    /**
     * getInfo is declared to throw Throwable, so helper method references that throw checked
     * exceptions can be passed in directly.
     */
    @FunctionalInterface
    private interface InfoProvider {
        Object getInfo() throws Throwable;
    }

    /**
     * Lazily loads the stored value into mmuid without taking the lock. It never starts a fetch
     * and returns "" rather than null.
     */
    public static String getMmuid(Context context) {
        if (TextUtils.isEmpty(mmuid)) {
            mmuid = SharedPreUtils.getString(context,SP_FILE_NAME,SERVER_MMUID);
        }
        return TextUtils.isEmpty(mmuid) ? "" : mmuid;
    }

    public static String getAndroid_id(){
        String res = AndroidIDHelper.getAndroidID();
        return TextUtils.isEmpty(res) ? "" : res;
    }

    public static String getMacinfo(){
        String res = MacAddressHelper.getMacAddress();
        return TextUtils.isEmpty(res) ? "" : res;
    }

    /**
     * Returns only the value cached by an earlier collect, and "" before one has run; it does not
     * request the OAID itself.
     */
    public static String getOAID(){
        return TextUtils.isEmpty(oaid) ? "" : oaid;
    }

    public static void testFunc(){}
}
