/*
 * Builds the request parameters for the APM backend and calls HttpUtil for three operations:
 * uploading a data file, fetching the client configuration and reporting collected page names. The
 * upload and config requests share getCommonParams for the app id, a timestamp and the platform
 * flag. The config request also sends the device, version, user and the current local on/off
 * switches from ConfigManager. Every method reads ApmGlobals, so it must be populated first. Each
 * call is a blocking HTTP round trip.
 */
package com.mm.radar.api;

import android.content.Context;
import android.text.TextUtils;

import com.mm.radar.ApmGlobals;
import com.mm.radar.ApmStrategy;
import com.mm.radar.VersionType;
import com.mm.radar.config.ConfigManager;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarAPI {
    private static final String GET_CONFIG_URL_TEST = "https://apm-api.example/api-test/performance/getClientConfig";
    private static final String UPLOAD_FILE_URL_TEST = "https://apm-api.example/api-test/uploadPerformance";
    private static final String REPORT_PAGES_URL_TEST = "https://apm-api.example/api-test/performance/performanceEnterBusinessNotice";


    /**
     * These fields are public and non-final, so other code can reassign them; each call reads the
     * current value.
     */
    public static String GET_CONFIG_URL = "https://apm-api.example/performance/getClientConfig";
    public static String UPLOAD_FILE_URL = "https://apm-api.example/uploadPerformance";
    public static String REPORT_PAGES_URL = "https://apm-api.example/performance/performanceEnterBusinessNotice";

    /**
     * Returns HttpUtil.uploadFile's result: true only when the server's JSON code matches the
     * success value.
     */
    public static boolean uploadFile(File file) {
        return HttpUtil.uploadFile(UPLOAD_FILE_URL, getCommonParams(), file);
    }

    /**
     * Returns the reply's "data" object, or null when the request failed, the body is empty or not
     * JSON, or the code differs from the success value.
     */
    public static JSONObject getServerConfig() {
        Map<String, Object> params = getCommonParams();

        ApmGlobals globals = ApmGlobals.Instance.getApmGlobals();
        params.put("deviceId", RadarUtil.getDeviceId(globals.context));
        ApmStrategy localStrategy = ConfigManager.INSTANCE.getLocalStrategy();

        // Each local switch is sent as 1 or 0; for example, lagOpen true gives lagStart=1, so the
        // server sees the client's current strategy.
        params.put("lagStart", localStrategy.lagOpen ? 1 : 0);
        params.put("anrStart", localStrategy.anrOpen ? 1 : 0);
        params.put("slowStart", localStrategy.pageLaunchTimeOpen ? 1 : 0);
        params.put("memLeakStart", localStrategy.memoryLeakOpen ? 1 : 0);
        params.put("memPeakStart", localStrategy.memoryAlertOpen ? 1 : 0);
        params.put("appVersion", RadarUtil.getVersionName());
        // A missing user id is sent as an empty string rather than the text "null".
        params.put("userId", globals.userId == null ? "" : globals.userId);
        // Release builds send 0; every other VersionType sends 1.
        params.put("versionType", globals.versionType == VersionType.Release ? 0 : 1);
        // Passing null for the files makes the body contain only text parts.
        String response = HttpUtil.sendRequest(GET_CONFIG_URL, params, null);
        RadarDebugger.d("request response: " + response);
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            RadarDebugger.printStackTraces(e);
        }
        if (jsonObject == null) {
            return null;
        }
        long code = jsonObject.optLong("code");
        // The config reply is checked against the same success code as uploads.
        if (code == HttpUtil.UPLOAD_SUCCESS_CODE) {
            return jsonObject.optJSONObject("data");
        }
        return null;
    }

    /**
     * A new mutable map is built on each call, so callers may add keys without affecting other
     * requests.
     */
    private static Map<String, Object> getCommonParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", ApmGlobals.Instance.getApmGlobals().appId);
        // signKey is the current time in milliseconds, as a decimal string.
        params.put("signKey", "" + System.currentTimeMillis());
        params.put("platform", "1");
        return params;
    }

    /**
     * The response is ignored and JSON failures are only logged; pageNames must be non-null
     * because it is iterated below.
     */
    public static void reportPageRecords(String[] pageNames) {
        RadarDebugger.d("reportPageRecords: " + Arrays.toString(pageNames));
        ApmGlobals globals = ApmGlobals.Instance.getApmGlobals();
        Context context = globals.context;
        JSONObject json = new JSONObject();
        try {
            // These fields are gathered into one JSON object that is sent as the single form
            // parameter requestDataSecret, not as separate parts.
            json.put("appid", globals.appId);
            json.put("platform", 1);
            JSONArray logTypeArray = new JSONArray();
            // getOpenTypes may return null, in which case an empty array is sent.
            Integer[] openTypes = ConfigManager.INSTANCE.getOpenTypes();
            if (openTypes != null) {
                for (Integer type : openTypes) {
                    logTypeArray.put(type.intValue());
                }
            }
            // Both arrays are embedded as JSON strings, for example "[1,3]", rather than as nested
            // JSON arrays.
            json.put("logTypeArray", logTypeArray.toString());
            json.put("appVersion", RadarUtil.getVersionName());  //上传当前app版本号
            json.put("deviceId", RadarUtil.getDeviceId(context)); //设备标识
            JSONArray pageNameArray = new JSONArray();
            for (String page : pageNames) {
                pageNameArray.put(page);
            }
            json.put("completePageNameArray", pageNameArray.toString());  // 采集到的页面名称，Json数组字符串,pageNames json
            Map<String, Object> params = new HashMap<>();
            params.put("requestDataSecret", json.toString());
            HttpUtil.sendRequest(REPORT_PAGES_URL, params, null);
        } catch (JSONException e) {
            RadarDebugger.printErrStackTrace(e);
        }

    }
}
