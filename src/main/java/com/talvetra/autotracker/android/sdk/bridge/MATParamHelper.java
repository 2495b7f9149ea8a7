/*
 * Builds the PointEvent records the auto-tracker emits and supplies the value for each of their
 * fields. Most field getters ask the MATParamBridger that MATBridgeManager hands out, fall back to
 * "" when no bridger is registered, and log any exception through MATLog, so a missing value
 * usually becomes an empty string rather than an error. The create factories all follow one fill
 * sequence. They differ in event type, names, timestamp source and how kwargs is formed, and each
 * returns null if an exception escapes. Two pieces of static state are shared: a sequence counter
 * that each factory call advances once, and the view paths that getElementId stores for getKWARGS
 * to read inside createClickEvent.
 */
package com.talvetra.autotracker.android.sdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import com.talvetra.autotracker.android.sdk.Core;
import com.talvetra.autotracker.android.sdk.MomoAutoTrackerAPI;
import com.talvetra.autotracker.android.sdk.bean.PointEvent;
import com.talvetra.autotracker.android.sdk.internal.beans.EventTypeNameEnum;
import com.talvetra.autotracker.android.sdk.util.AopUtil;
import com.talvetra.autotracker.android.sdk.util.DeviceUtils;
import com.talvetra.autotracker.android.sdk.util.MATLog;
import com.talvetra.autotracker.android.sdk.util.UUIDManager;
import com.talvetra.autotracker.android.sdk.visual.ViewTreeStatusObservable;
import com.talvetra.autotracker.android.sdk.visual.model.ViewNode;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MATParamHelper {
    /**
     * Shared by every factory through getGlobalSequence, so events built anywhere in the process
     * draw from one ascending series that starts at 0.
     */
    private static AtomicInteger sequenceCounter = new AtomicInteger(0);
    private static final long MAX_VALUE = Long.MAX_VALUE;

    /**
     * Joins the current millisecond time and the user id with a dash. For example, time 123 and
     * user "abc" give "123-abc", and an empty user id gives "123-". The time is read separately
     * from the event's client_timestamp, so the two can differ by a millisecond.
     */
    public static String getEventId() {
        String eventId = "";
        try {
            eventId = getClientTimestamp() + "-" + getUserId();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return eventId;
    }

    /**
     * Null or empty ids from the bridger are both normalised to "", so callers only ever see "" or
     * a real id unless the bridger call throws.
     */
    public static String getUserId() {
        String userId = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            userId = obtianBridger == null ? "" : obtianBridger.getUserId();

            if (TextUtils.isEmpty(userId)) {
                userId = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return userId;
    }

    /**
     * Returns whatever the bridger's getAppVersion yields. Unlike getUserId, a null from the
     * bridger is passed through unchanged.
     */
    public static String getUserAgent() {
        String userAgent = "";
        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            userAgent = obtianBridger == null ? "" : obtianBridger.getAppVersion();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return userAgent;
    }

    /**
     * A null ip from the bridger is returned as is, because no isEmpty normalisation is applied
     * here.
     */
    public static String getIp() {
        String ip = "";
        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            ip = obtianBridger == null ? "" : obtianBridger.getIp();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return ip;
    }

    /**
     * Reads schemeName from the Core singleton and substitutes "unknown" for null. If
     * Core.getInstance() itself throws, the result stays "".
     */
    public static String getAppName() {
        String appName = "";
        try {
            appName = Core.getInstance().schemeName;
            if (appName == null) {
                appName = "unknown";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return appName;
    }

    /**
     * Null or empty build versions from the bridger are both reported as "".
     */
    public static String getAppBuildVersion() {
        String appBuildVersion = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            appBuildVersion = obtianBridger == null ? "" : obtianBridger.getAppBuildVersion();

            if (TextUtils.isEmpty(appBuildVersion)) {
                appBuildVersion = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return appBuildVersion;
    }

    public static String getPlatformVersion() {
        String platformVersion = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            platformVersion = obtianBridger == null ? "" : obtianBridger.getPlatformVersion();

            if (TextUtils.isEmpty(platformVersion)) {
                platformVersion = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return platformVersion;
    }

    /**
     * Returns the bridger's getDeviceBrand value, normalised to "". The bridger is looked up
     * twice, once for the null check and once for the call.
     */
    public static String getCity() {
        String city = "";

        try {
            city = MATBridgeManager.obtianBridger(MATParamBridger.class) == null ? ""
                    : MATBridgeManager.obtianBridger(MATParamBridger.class).getDeviceBrand();

            if (TextUtils.isEmpty(city)) {
                city = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return city;
    }

    /**
     * Longitude comes from the bridger as a string, with null and empty both becoming "". getLat
     * follows the same pattern.
     */
    public static String getLng() {
        String lng = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            lng = obtianBridger == null ? "" : obtianBridger.getLng();

            if (TextUtils.isEmpty(lng)) {
                lng = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return lng;
    }

    public static String getGuestId() {
        String guestId = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            guestId = obtianBridger == null ? "" : obtianBridger.getGuestId();

            if (TextUtils.isEmpty(guestId)) {
                guestId = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return guestId;
    }

    public static String getAbTestId() {
        String abTestId = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            abTestId = obtianBridger == null ? "" : obtianBridger.getAbTestId();

            if (TextUtils.isEmpty(abTestId)) {
                abTestId = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return abTestId;
    }

    public static String getLat() {
        String lat = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            lat = obtianBridger == null ? "" : obtianBridger.getLat();

            if (TextUtils.isEmpty(lat)) {
                lat = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return lat;
    }

    /**
     * Resolves the Activity that hosts the view through AopUtil and returns that Activity's
     * canonical class name. A null view or an unresolved Activity gives "".
     */
    public static String getPageId(View clickView) {
        String pageId = "";
        if (clickView == null) {
            return pageId;
        }
        try {
            Activity act = AopUtil.getActivityFromContext(clickView.getContext(), clickView);
            if (act == null) {
                return pageId;
            }
            // getCanonicalName returns null for anonymous or local classes, so the page id can be
            // null in that case.
            pageId = act.getClass().getCanonicalName();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return pageId;
    }

    /**
     * Two ways to build the id. A view with a resolvable id gives pageId + "-" + id, for example
     * "com.app.Main-btn". Otherwise the ViewNode's view path from the visual tree is used. Every
     * successful branch rewrites the kwargs state, so a stale path from an earlier view is not
     * read by getKWARGS.
     */
    public static String getElementId(View clickView) {
        String elementId = "";
        if (clickView == null) {
            return elementId;
        }
        try {
            String qualifiedId = AopUtil.getViewId(clickView);
            if (!TextUtils.isEmpty(qualifiedId)) {
                // Clearing both paths makes the next getKWARGS call return "", because an id-based
                // element carries no path kwargs.
                setKWARGS("", "");
                elementId = getPageId(clickView) + "-" + qualifiedId;
                return elementId;
            }
            // Falls back to the node tracked by ViewTreeStatusObservable. A view it does not know
            // yields an empty id and clears the stored paths.
            ViewNode viewNode = ViewTreeStatusObservable.getInstance().getViewNode(clickView);
            if (viewNode == null) {
                setKWARGS("", "");
                elementId = "";
                return elementId;
            }
            // Stores both paths so that a following createClickEvent can derive kwargs from them
            // through getKWARGS.
            setKWARGS(viewNode.getViewPath(), viewNode.getViewOriginalPath());
            elementId = viewNode.getViewPath();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return elementId;
    }

    /**
     * Last paths written by setKWARGS. They are read by getKWARGS and stay in effect until the
     * next getElementId or setKWARGS call.
     */
    private static String mViewOriginalPath;
    private static String mViewPath;

    /**
     * Returns "" when either stored path is empty or the view path has no dash.
     */
    public static String getKWARGS() {
        String kwargs = "";

        try {
            if (TextUtils.isEmpty(mViewPath) || TextUtils.isEmpty(mViewOriginalPath)) {
                return kwargs;
            }
            if (!mViewPath.contains("-")) {
                return kwargs;
            }
            // Takes the position of the first dash in the view path and returns the single
            // character found at that same position in the original path. For example, viewPath
            // "a-b" gives index 1, and originalPath "xyz" then yields "y".
            int index = mViewPath.indexOf("-");
            kwargs = mViewOriginalPath.substring(index, index + 1);
        } catch (Exception e) {
            MATLog.printStackTrace(e);
            // Reached, for example, when the original path is shorter than index + 1 and substring
            // throws. The result is then reset to "".
            kwargs = "";
        }

        return kwargs;
    }

    /**
     * Called only from getElementId in this class. It overwrites both static paths together, so
     * getKWARGS never pairs a new view path with an old original path.
     */
    public static void setKWARGS(String viewPath, String viewOriginalPath) {
        mViewPath = viewPath;
        mViewOriginalPath = viewOriginalPath;
    }


    /**
     * Wall-clock milliseconds as a decimal string. The start, exit, launch and terminal factories
     * use the caller's logTime instead.
     */
    public static String getClientTimestamp() {
        String clientstamp = "";

        try {
            clientstamp = String.valueOf(System.currentTimeMillis());
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return clientstamp;
    }

    /**
     * getAndIncrement returns the value before incrementing, so the first event gets "0" and the
     * next "1". It is atomic, so concurrent builders never receive the same number. After
     * Integer.MAX_VALUE the counter wraps to negative values.
     */
    public static String getGlobalSequence() {
        String globalSequence = "";
        try {
            globalSequence = String.valueOf(sequenceCounter.getAndIncrement());
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return globalSequence;
    }

    // The package version name is only reported when the bridger supplies an app version.
    public static String getAppVersion(Context context) {
        String appVersion = "";
        String version = "";
        try {
            // The bridger value is used only as a gate: it decides whether the package's
            // versionName is reported, and its own text is never returned.
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            version = obtianBridger == null ? "" : obtianBridger.getAppVersion();

            // Only NameNotFoundException is caught here. Any other exception, such as a null
            // context, propagates, and in the create factories it lands in their catch, which
            // makes them return null.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MATLog.printStackTrace(e);
        }
        // For example, bridger "x" and versionName "2.0" give "2.0", while bridger "" or null
        // gives "" whatever the package reports.
        return TextUtils.isEmpty(version) ? "" : appVersion;
    }

    public static String getSdkVersion() {
        String sdkVersion = "";

        try {
            sdkVersion = MomoAutoTrackerAPI.sharedInstance().getSDKVersion();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return sdkVersion;
    }

    /**
     * Returns the system brand from DeviceUtils directly, without the bridger gate that
     * getDeviceBrand applies.
     */
    public static String getDeviceInfo() {
        String deviceInfo = "";

        try {
            deviceInfo = DeviceUtils.getBrand();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return deviceInfo;
    }

    /**
     * The system brand is reported only when the bridger supplies a non-empty getDeviceBrand
     * value. When it does not, or when no bridger is registered, the result is "".
     */
    public static String getDeviceBrand() {
        String deviceBrand = "";

        try {

            deviceBrand = DeviceUtils.getBrand();
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            String bridgerBrand = obtianBridger == null ? "" : obtianBridger.getDeviceBrand();
            if (TextUtils.isEmpty(bridgerBrand)) {
                deviceBrand = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return deviceBrand;
    }

    /**
     * The OAID value comes from the bridger, with null and empty both becoming "". The result of
     * DeviceUtils.getBrand() is discarded.
     */
    public static String getOAID() {
        String oaid = "";

        try {
            DeviceUtils.getBrand();
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            oaid = obtianBridger == null ? "" : obtianBridger.getOAID();
            if (TextUtils.isEmpty(oaid)) {
                oaid = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return oaid;
    }


    /**
     * Same gating as getDeviceBrand: the system model from DeviceUtils is reported only when the
     * bridger supplies a non-empty getDeviceModel value. Otherwise, including when no bridger is
     * registered, the result is "".
     */
    public static String getDeviceModel() {
        String deviceModel = "";

        try {
            deviceModel = DeviceUtils.getModel();
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            String bridgerModel = obtianBridger == null ? "" : obtianBridger.getDeviceModel();
            if (TextUtils.isEmpty(bridgerModel)) {
                deviceModel = "";
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return deviceModel;
    }

    /**
     * The bridger's device id, with null passed through unchanged. The separate s_device_id field
     * comes from UUIDManager through getSDeviceId.
     */
    public static String getDeviceId() {
        String deviceId = "";

        try {
            MATParamBridger obtianBridger = MATBridgeManager.obtianBridger(MATParamBridger.class);
            deviceId = obtianBridger == null ? "" : obtianBridger.getDeviceId();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return deviceId;
    }

    /**
     * Fixed platform value written into every event's platform field.
     */
    public static String getSource() {
        return "android";
    }

    /**
     * Event type strings used by the factories: this one by createElementEventPoint, PV by
     * createViewScreenEventPoint, AS by createAppStartEvent and AQ by createAppExitEvent.
     */
    public static String getElementClickEventType() {
        return "MC";
    }

    public static String getPageExposureEventType() {
        return "PV";
    }

    public static String getAppStartEventType() {
        return "AS";
    }

    public static String getAppExitEventType() {
        return "AQ";
    }

    /**
     * Builds an event for a tapped view. It returns null for a null view, and also when anything
     * throws, for example when type is null. Kwargs comes from the paths that getElementId last
     * stored, so getElementId must have run for this same view first, or the kwargs will describe
     * whichever view was resolved last.
     */
    public static PointEvent createClickEvent(View clickView, String pageName, String viewName, Enum type) {
        if (clickView == null) {
            return null;
        }
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(MATParamHelper.getEventId());
            point.setUser_id(MATParamHelper.getUserId());
            point.setEvent_name(viewName);
            point.setPage_name(pageName);
            // The enum's toString becomes the event type, so renaming a constant changes the
            // reported type.
            point.setEvent_type(type.toString());
            point.setClient_timestamp(MATParamHelper.getClientTimestamp());
            point.setGlobal_sequence(MATParamHelper.getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(MATParamHelper.getLng());
            point.setLat(MATParamHelper.getLat());

            point.setIp(MATParamHelper.getIp());

            point.setApp_name(MATParamHelper.getAppName());
            point.setApp_version(MATParamHelper.getAppVersion(clickView.getContext()));
            point.setApp_build_version(MATParamHelper.getAppBuildVersion());
            point.setSdk_version(MATParamHelper.getSdkVersion());

            point.setPlatform(MATParamHelper.getSource());
            point.setPlatform_version(MATParamHelper.getPlatformVersion());
            point.setDevice_brand(MATParamHelper.getDeviceBrand());
            point.setDevice_model(MATParamHelper.getDeviceModel());
            point.setDevice_id(MATParamHelper.getDeviceId());
            point.setGuest_id(MATParamHelper.getGuestId());

            // When getKWARGS yields "", setKwargs is not called and the field keeps whatever
            // default PointEvent gives it.
            String kwargs = MATParamHelper.getKWARGS();
            if (!TextUtils.isEmpty(kwargs)) {
                point.setKwargs(kwargs);
            }

            point.setAb_test_id(MATParamHelper.getAbTestId());
            point.setRefer("");
            // The s_device_id comes from UUIDManager and is independent of device_id, which the
            // bridger supplies.
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class("");
            point.setA_oaid(getOAID());
            // Session id is read from PointEvent's static field at build time, so an event carries
            // the session that was current when it was created.
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return null;
    }

    /**
     * Page-view builder whose kwargs is a fresh JSON object. It is filled first from
     * statisticsData and then from the API's global kwargs. s_class repeats pageName, and s_alias
     * is the caller's value.
     */
    public static PointEvent createViewScreenEvent(Context context, String pageName, String viewName,
                                                   Enum type, String s_alias, Map<String, String> statisticsData) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(MATParamHelper.getEventId());
            point.setUser_id(MATParamHelper.getUserId());
            point.setEvent_name(viewName);
            point.setPage_name(pageName);
            point.setEvent_type(type.toString());
            point.setClient_timestamp(MATParamHelper.getClientTimestamp());
            point.setGlobal_sequence(MATParamHelper.getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(MATParamHelper.getLng());
            point.setLat(MATParamHelper.getLat());

            point.setIp(MATParamHelper.getIp());

            point.setApp_name(MATParamHelper.getAppName());
            point.setApp_version(MATParamHelper.getAppVersion(context));
            point.setApp_build_version(MATParamHelper.getAppBuildVersion());
            point.setSdk_version(MATParamHelper.getSdkVersion());

            point.setPlatform(MATParamHelper.getSource());
            point.setPlatform_version(MATParamHelper.getPlatformVersion());
            point.setDevice_brand(MATParamHelper.getDeviceBrand());
            point.setDevice_model(MATParamHelper.getDeviceModel());
            point.setDevice_id(MATParamHelper.getDeviceId());
            point.setGuest_id(MATParamHelper.getGuestId());

            JSONObject argsJson = new JSONObject();
            // A null statisticsData is skipped, leaving only global entries.
            if (statisticsData != null) {
                Set<Map.Entry<String, String>> entries = statisticsData.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    argsJson.put(entry.getKey(), entry.getValue());
                }
            }
            // Global entries are added last, and JSONObject.put replaces existing keys, so on a
            // duplicate key the global value wins. For example, statistics {"k":"1"} and global
            // {"k":"2"} give {"k":"2"}.
            Map<String, String> globalKwargs = MomoAutoTrackerAPI.sharedInstance().getGlobalKwargs();
            if (globalKwargs != null) {
                Set<Map.Entry<String, String>> entries = globalKwargs.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    argsJson.put(entry.getKey(), entry.getValue());
                }
            }
            // An empty JSONObject serialises as "{}", so this string is never empty and kwargs is
            // always set.
            String kwargs = argsJson.toString();
            if (!TextUtils.isEmpty(kwargs)) {
                point.setKwargs(kwargs);
            }

            point.setAb_test_id(MATParamHelper.getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias(s_alias);
            point.setS_class(pageName);
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);
            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return null;
    }

    /**
     * Like createViewScreenEvent, except that kwargs is built in the caller's argsJson. The
     * statistics and global entries are therefore written into that object and remain there after
     * the call. A null argsJson makes toString throw, so the method returns null.
     */
    public static PointEvent createDisappearScreenEvent(Context context, String pageName, String viewName,
                                                        Enum type, JSONObject argsJson, String s_alias, Map<String, String> statisticsData) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(MATParamHelper.getEventId());
            point.setUser_id(MATParamHelper.getUserId());
            point.setEvent_name(viewName);
            point.setPage_name(pageName);
            point.setEvent_type(type.toString());
            point.setClient_timestamp(MATParamHelper.getClientTimestamp());
            point.setGlobal_sequence(MATParamHelper.getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(MATParamHelper.getLng());
            point.setLat(MATParamHelper.getLat());

            point.setIp(MATParamHelper.getIp());

            point.setApp_name(MATParamHelper.getAppName());
            point.setApp_version(MATParamHelper.getAppVersion(context));
            point.setApp_build_version(MATParamHelper.getAppBuildVersion());
            point.setSdk_version(MATParamHelper.getSdkVersion());

            point.setPlatform(MATParamHelper.getSource());
            point.setPlatform_version(MATParamHelper.getPlatformVersion());
            point.setDevice_brand(MATParamHelper.getDeviceBrand());
            point.setDevice_model(MATParamHelper.getDeviceModel());
            point.setDevice_id(MATParamHelper.getDeviceId());
            point.setGuest_id(MATParamHelper.getGuestId());

            if (statisticsData != null) {
                Set<Map.Entry<String, String>> entries = statisticsData.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    argsJson.put(entry.getKey(), entry.getValue());
                }
            }
            // Applied after statisticsData, so global values overwrite both caller-supplied and
            // statistics keys of the same name.
            Map<String, String> globalKwargs = MomoAutoTrackerAPI.sharedInstance().getGlobalKwargs();
            if (globalKwargs != null) {
                Set<Map.Entry<String, String>> entries = globalKwargs.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    argsJson.put(entry.getKey(), entry.getValue());
                }
            }
            String kwargs = argsJson.toString();
            if (!TextUtils.isEmpty(kwargs)) {
                point.setKwargs(kwargs);
            }

            point.setAb_test_id(MATParamHelper.getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias(s_alias);
            point.setS_class(pageName);
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);
            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return null;
    }

    /**
     * Element event with the MC type and an empty page name. The caller's argsJson is serialised
     * unchanged as kwargs, and a null argsJson makes the method return null.
     */
    public static PointEvent createElementEventPoint(Context context, String event_name,
                                                     JSONObject argsJson) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(MATParamHelper.getEventId());
            point.setUser_id(MATParamHelper.getUserId());
            point.setEvent_name(event_name);
            point.setPage_name("");
            point.setEvent_type(MATParamHelper.getElementClickEventType());
            point.setClient_timestamp(MATParamHelper.getClientTimestamp());
            point.setGlobal_sequence(MATParamHelper.getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(MATParamHelper.getLng());
            point.setLat(MATParamHelper.getLat());

            point.setIp(MATParamHelper.getIp());

            point.setApp_name(MATParamHelper.getAppName());
            point.setApp_version(MATParamHelper.getAppVersion(context));
            point.setApp_build_version(MATParamHelper.getAppBuildVersion());
            point.setSdk_version(MATParamHelper.getSdkVersion());

            point.setPlatform(MATParamHelper.getSource());
            point.setPlatform_version(MATParamHelper.getPlatformVersion());
            point.setDevice_brand(MATParamHelper.getDeviceBrand());
            point.setDevice_model(MATParamHelper.getDeviceModel());
            point.setDevice_id(MATParamHelper.getDeviceId());
            point.setGuest_id(MATParamHelper.getGuestId());

            // Serialised once, at build time, so later changes to argsJson do not reach this
            // event.
            point.setKwargs(argsJson.toString());

            point.setAb_test_id(MATParamHelper.getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class("");
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return null;
    }

    /**
     * Page-exposure event with the PV type. A null argsJson makes the method return null.
     */
    public static PointEvent createViewScreenEventPoint(Context context, String event_name,
                                                        JSONObject argsJson) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(MATParamHelper.getEventId());
            point.setUser_id(MATParamHelper.getUserId());
            point.setEvent_name(event_name);
            // The event name is reused as both the page name and s_class, for example "Home" fills
            // all three fields.
            point.setPage_name(event_name);
            point.setEvent_type(MATParamHelper.getPageExposureEventType());
            point.setClient_timestamp(MATParamHelper.getClientTimestamp());
            point.setGlobal_sequence(MATParamHelper.getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(MATParamHelper.getLng());
            point.setLat(MATParamHelper.getLat());

            point.setIp(MATParamHelper.getIp());

            point.setApp_name(MATParamHelper.getAppName());
            point.setApp_version(MATParamHelper.getAppVersion(context));
            point.setApp_build_version(MATParamHelper.getAppBuildVersion());
            point.setSdk_version(MATParamHelper.getSdkVersion());

            point.setPlatform(MATParamHelper.getSource());
            point.setPlatform_version(MATParamHelper.getPlatformVersion());
            point.setDevice_brand(MATParamHelper.getDeviceBrand());
            point.setDevice_model(MATParamHelper.getDeviceModel());
            point.setDevice_id(MATParamHelper.getDeviceId());
            point.setGuest_id(MATParamHelper.getGuestId());

            point.setKwargs(argsJson.toString());

            point.setAb_test_id(MATParamHelper.getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class(event_name);
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return null;
    }

    /**
     * Generic builder where the caller chooses the event type string. That string is stored
     * without checking it against the fixed types above.
     */
    public static PointEvent createEventPointWithEventType(Context context, String event_name,
                                                           String page_name, String event_type,
                                                           JSONObject argsJson) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(MATParamHelper.getEventId());
            point.setUser_id(MATParamHelper.getUserId());
            point.setEvent_name(event_name);
            point.setPage_name(page_name);
            // No validation: null or arbitrary strings are stored as given.
            point.setEvent_type(event_type);
            point.setClient_timestamp(MATParamHelper.getClientTimestamp());
            point.setGlobal_sequence(MATParamHelper.getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(MATParamHelper.getLng());
            point.setLat(MATParamHelper.getLat());

            point.setIp(MATParamHelper.getIp());

            point.setApp_name(MATParamHelper.getAppName());
            point.setApp_version(MATParamHelper.getAppVersion(context));
            point.setApp_build_version(MATParamHelper.getAppBuildVersion());
            point.setSdk_version(MATParamHelper.getSdkVersion());

            point.setPlatform(MATParamHelper.getSource());
            point.setPlatform_version(MATParamHelper.getPlatformVersion());
            point.setDevice_brand(MATParamHelper.getDeviceBrand());
            point.setDevice_model(MATParamHelper.getDeviceModel());
            point.setDevice_id(MATParamHelper.getDeviceId());
            point.setGuest_id(MATParamHelper.getGuestId());

            point.setKwargs(argsJson.toString());

            point.setAb_test_id(MATParamHelper.getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class("");
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return null;
    }

    /**
     * Start event with the AS type, stamped with the caller's logTime instead of the current time.
     * The event id still embeds the current time from getEventId, so it can differ from
     * client_timestamp.
     */
    public static PointEvent createAppStartEvent(Context context, String pageName, String viewName,
                                                 long logTime, boolean coldboot) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(getEventId());
            point.setUser_id(getUserId());
            point.setEvent_name(viewName);
            point.setPage_name(pageName);
            point.setEvent_type(getAppStartEventType());
            point.setClient_timestamp(String.valueOf(logTime));
            point.setGlobal_sequence(getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(getLng());
            point.setLat(getLat());

            point.setIp(getIp());

            point.setApp_name(getAppName());
            point.setApp_version(getAppVersion(context));
            point.setApp_build_version(getAppBuildVersion());
            point.setSdk_version(getSdkVersion());

            point.setPlatform(getSource());
            point.setPlatform_version(getPlatformVersion());
            point.setDevice_brand(getDeviceBrand());
            point.setDevice_model(getDeviceModel());
            point.setDevice_id(getDeviceId());
            point.setGuest_id(getGuestId());

            // The boolean is concatenated straight into JSON text. For example, true gives
            // {"cold_boot":true}. The string is never empty, so the check below always passes.
            String kwargs = "{\"cold_boot\":" + coldboot + "}";

            if (!TextUtils.isEmpty(kwargs)) {
                point.setKwargs(kwargs);
            }

            point.setAb_test_id(getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class("");
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return null;
    }

    /**
     * Exit event with the AQ type, stamped with logTime. Kwargs is built by string concatenation
     * from duration.
     */
    public static PointEvent createAppExitEvent(Context context, String pageName, String viewName,
                                                Long duration, long logTime) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(getEventId());
            point.setUser_id(getUserId());
            point.setEvent_name(viewName);
            point.setPage_name(pageName);
            point.setEvent_type(getAppExitEventType());
            point.setClient_timestamp(String.valueOf(logTime));
            point.setGlobal_sequence(getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(getLng());
            point.setLat(getLat());

            point.setIp(getIp());

            point.setApp_name(getAppName());
            point.setApp_version(getAppVersion(context));
            point.setApp_build_version(getAppBuildVersion());
            point.setSdk_version(getSdkVersion());

            point.setPlatform(getSource());
            point.setPlatform_version(getPlatformVersion());
            point.setDevice_brand(getDeviceBrand());
            point.setDevice_model(getDeviceModel());
            point.setDevice_id(getDeviceId());
            point.setGuest_id(getGuestId());

            // A boxed Long concatenates as its number or as "null". For example, 1500 gives
            // {"duration":1500}, and a null duration gives {"duration":null}, which is still valid
            // JSON.
            String kwargs = "{\"duration\":" + duration + "}";

            point.setKwargs(kwargs);

            point.setAb_test_id(getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class("");
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }

        return null;
    }

    /**
     * Launch event typed by EventTypeNameEnum.APP_LAUNCH with the fixed name "launch". Unlike the
     * other factories, it never calls setKwargs.
     */
    public static PointEvent createAppLaunchEvent(Context context, final long logTime) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(getEventId());
            point.setUser_id(getUserId());
            // The type is the enum constant's toString, not one of the fixed strings returned
            // above.
            point.setEvent_type(EventTypeNameEnum.APP_LAUNCH.toString());
            point.setEvent_name("launch");
            point.setPage_name("");
            point.setClient_timestamp(String.valueOf(logTime));
            point.setGlobal_sequence(getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(getLng());
            point.setLat(getLat());

            point.setIp(getIp());

            point.setApp_name(getAppName());
            point.setApp_version(getAppVersion(context));
            point.setApp_build_version(getAppBuildVersion());
            point.setSdk_version(getSdkVersion());

            point.setPlatform(getSource());
            point.setPlatform_version(getPlatformVersion());
            point.setDevice_brand(getDeviceBrand());
            point.setDevice_model(getDeviceModel());
            point.setDevice_id(getDeviceId());
            point.setGuest_id(getGuestId());

            point.setAb_test_id(getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class("");
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return null;
    }

    /**
     * Reads the UUID from UUIDManager using the API's static appContext instead of a
     * caller-supplied context. Any exception, for example one raised before that context is set,
     * is logged and yields "".
     */
    private static String getSDeviceId() {
        String sDeviceId = "";
        try {
            sDeviceId = UUIDManager.getInstance(MomoAutoTrackerAPI.appContext).getUUID();
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return sDeviceId;
    }

    /**
     * Terminal counterpart of createAppLaunchEvent, with the APP_TERMINAL type and the name
     * "terminal". It also leaves kwargs unset and uses logTime as the client timestamp.
     */
    public static PointEvent createAppTerminalEvent(Context context, final long logTime) {
        try {
            PointEvent point = new PointEvent();
            point.setEvent_id(getEventId());
            point.setUser_id(getUserId());
            point.setEvent_type(EventTypeNameEnum.APP_TERMINAL.toString());
            point.setClient_timestamp(String.valueOf(logTime));
            point.setEvent_name("terminal");
            point.setPage_name("");
            point.setGlobal_sequence(getGlobalSequence());
            point.setServer_timestamp("");
            point.setLng(getLng());
            point.setLat(getLat());

            point.setIp(getIp());

            point.setApp_name(getAppName());
            point.setApp_version(getAppVersion(context));
            point.setApp_build_version(getAppBuildVersion());
            point.setSdk_version(getSdkVersion());

            point.setPlatform(getSource());
            point.setPlatform_version(getPlatformVersion());
            point.setDevice_brand(getDeviceBrand());
            point.setDevice_model(getDeviceModel());
            point.setDevice_id(getDeviceId());
            point.setGuest_id(getGuestId());

            point.setAb_test_id(getAbTestId());
            point.setRefer("");
            point.setS_device_id(getSDeviceId());
            point.setS_alias("");
            point.setS_class("");
            point.setA_oaid(getOAID());
            point.setSession_id(PointEvent.sessionId);

            return point;
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return null;

    }
}
