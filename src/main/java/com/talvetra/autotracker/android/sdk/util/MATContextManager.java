/*
 * Holds per-tracker runtime state: the context, a lazily built device-info map, the event listener
 * list, a device-id flag and an app-start flag. Device info is built only on first demand, and
 * only while data collection is enabled in the SDK config options. Once the map is set it is never
 * rebuilt. Each public method logs its exceptions and does not throw them.
 */
package com.talvetra.autotracker.android.sdk.util;

import android.content.Context;

import com.talvetra.autotracker.android.sdk.MomoAutoTrackerAPI;
import com.talvetra.autotracker.android.sdk.listener.MATEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MATContextManager {
    private final Context mContext;
    private Map<String, Object> mDeviceInfo;
    private List<MATEventListener> mEventListenerList;
    private boolean mDisableTrackDeviceId;
    private boolean isAppStartSuccess;

    public MATContextManager(Context context, boolean disableTrackDeviceId) {
        mContext = context;
        mDisableTrackDeviceId = disableTrackDeviceId;
    }

    /**
     * Returns null while collection is disabled and the map has not been built. Every call retries
     * the build until it succeeds.
     */
    public Map<String, Object> getDeviceInfo() {
        try {
            if (mDeviceInfo == null) {
                if (MomoAutoTrackerAPI.getConfigOptions().isDataCollectEnable()) {
                    this.setupDeviceInfo();
                }
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        return mDeviceInfo;
    }

    /**
     * This is null until the first addEventListener call.
     */
    public List<MATEventListener> getEventListenerList() {
        return mEventListenerList;
    }

    /**
     * The list is created on the first add. The same listener can be added more than once.
     */
    public void addEventListener(MATEventListener listener) {
        try {
            if (mEventListenerList == null) {
                mEventListenerList = new ArrayList<>();
            }
            mEventListenerList.add(listener);
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * Removes only the first occurrence of a listener that was added twice.
     */
    public void removeEventListener(MATEventListener listener) {
        try {
            if (mEventListenerList != null && mEventListenerList.contains(listener)) {
                mEventListenerList.remove(listener);
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    /**
     * Builds device info first if needed, then copies the value for key into eventJson only when
     * the map has it. JSONObject.put overwrites any existing value under that key.
     */
    public void addKeyIfExist(JSONObject eventJson, String key) {
        try {
            if (mDeviceInfo == null) {
                if (MomoAutoTrackerAPI.getConfigOptions().isDataCollectEnable()) {
                    this.setupDeviceInfo();
                }
            }
            if (mDeviceInfo != null && mDeviceInfo.containsKey(key)) {
                eventJson.put(key, mDeviceInfo.get(key));
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
    }

    private void setupDeviceInfo() {
        final Map<String, Object> deviceInfo = new HashMap<>();
        // The map is wrapped as unmodifiable, so callers of getDeviceInfo cannot change it. Its
        // non-null value also stops later rebuilds.
        mDeviceInfo = Collections.unmodifiableMap(deviceInfo);
    }

    public boolean isAppStartSuccess() {
        return isAppStartSuccess;
    }

    public void setAppStartSuccess(boolean appStartSuccess) {
        isAppStartSuccess = appStartSuccess;
    }

}
