package com.talvetra.autotracker.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.talvetra.autotracker.android.sdk.autotrack.ActivityLifecycleCallbacks;
import com.talvetra.autotracker.android.sdk.internal.beans.EventTypeNameEnum;
import com.talvetra.autotracker.android.sdk.remote.MATSDKConfigManager;
import com.talvetra.autotracker.android.sdk.util.AutoTrackHttpConstant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Entry point of the auto-tracker. Until startWithConfigOptions runs, sharedInstance returns a
 * MATAPIEmptyImplementation that tracks nothing.
 */
public class MomoAutoTrackerAPI {
    private static final String SDK_VERSION = "1.0.0";

    public static Context appContext;

    private static volatile MomoAutoTrackerAPI sInstance;
    private static final MomoAutoTrackerAPI sEmpty = new MATAPIEmptyImplementation();
    private static MATConfigOptions sConfigOptions;

    private final Map<String, String> mGlobalKwargs = new HashMap<>();

    MomoAutoTrackerAPI() {
    }

    /**
     * Starts the tracker once: keeps the application context, names the project after the
     * package and registers the activity lifecycle tracking. Later calls return the first
     * instance. The context may be the Activity that is already running.
     */
    public static synchronized MomoAutoTrackerAPI startWithConfigOptions(Context context, MATConfigOptions options) {
        if (sInstance != null) {
            return sInstance;
        }
        appContext = context.getApplicationContext();
        sConfigOptions = options;
        if (Core.getInstance().schemeName == null) {
            Core.getInstance().schemeName = appContext.getPackageName();
        }
        MomoAutoTrackerAPI api = new MomoAutoTrackerAPI();
        // Activities tell app enter, so a cold start reports its enter event too.
        ActivityLifecycleCallbacks.detectAppEnterByActivity = true;
        MATActivityLifecycleCallbacks callbacks = new MATActivityLifecycleCallbacks();
        callbacks.addActivityLifecycleCallbacks(new ActivityLifecycleCallbacks(api, appContext));
        ((Application) appContext).registerActivityLifecycleCallbacks(callbacks);
        sInstance = api;
        // Started from a running Activity (the game's): it counts as created, started and resumed.
        if (context instanceof Activity) {
            final Activity running = (Activity) context;
            running.runOnUiThread(() -> {
                callbacks.onActivityCreated(running, null);
                callbacks.onActivityStarted(running);
                callbacks.onActivityResumed(running);
            });
        }
        return api;
    }

    public static MomoAutoTrackerAPI sharedInstance() {
        MomoAutoTrackerAPI api = sInstance;
        return api != null ? api : sEmpty;
    }

    /**
     * The SDK counts as disabled when its options turn data collection off.
     */
    public static boolean isSDKDisabled() {
        return sConfigOptions != null && !sConfigOptions.isDataCollectEnable();
    }

    public static MATConfigOptions getConfigOptions() {
        return sConfigOptions;
    }

    public Context getContext() {
        return appContext;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public Map<String, String> getGlobalKwargs() {
        return mGlobalKwargs;
    }

    public String getServerUrl() {
        return AutoTrackHttpConstant.saveSchema();
    }

    public boolean isAutoTrackEnabled() {
        return sConfigOptions != null && sConfigOptions.isDataCollectEnable();
    }

    /**
     * This host names no activity to leave out of page tracking.
     */
    public boolean isActivityAutoTrackAppViewScreenIgnored(Class<?> activity) {
        return false;
    }

    /**
     * Stores a custom event of the given type for the given page.
     */
    public void trackAppEventPointWithEventType(String eventName, String pageName, String eventType, JSONObject properties) {
        MomoAutoTrackerHelper.checkSdkConfigWithPointEvent(appContext, eventType, eventName, pageName, properties);
    }

    public void trackViewScreen(String url, JSONObject properties, int id) {
        MomoAutoTrackerHelper.checkSdkConfig(appContext, null, url, EventTypeNameEnum.PAGE_VIEW, id);
    }

    public void trackDisappearScreen(String url, JSONObject properties, int id) {
        MomoAutoTrackerHelper.checkSdkConfig(appContext, null, url, EventTypeNameEnum.PAGE_DISAPPEAR, id);
    }

    /**
     * Each return to the foreground refreshes the element config from the server.
     */
    public void appBecomeActive() {
        MATSDKConfigManager.getInstance(appContext).pullSDKConfig(null);
    }

    /**
     * Nothing more to do here: the caller uploads what is queued.
     */
    public void appEnterBackground() {
    }

    public void flush() {
        MATReportHelper.upload(appContext);
    }
}
