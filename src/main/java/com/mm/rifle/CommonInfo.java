/*
 * Gathers the identity fields that a crash report carries. Setters fill the volatile user and
 * device fields from any thread. toJson builds a fresh object for each report from these fields,
 * the global app id, process name, version type and strategy, and the device build.
 */
package com.mm.rifle;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields every crash report carries: app, user, device and the user key/values.
 */
public class CommonInfo {
    public long startTimeMillis;
    public volatile String deviceId;
    volatile String macAddress;
    private volatile String userId;
    private final UserAttributes userAttributes = new UserAttributes();

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void putUserKeyValue(String key, String value) {
        userAttributes.putUserKeyValue(key, value);
    }

    public void putUserKeyValue(String key, Number value) {
        userAttributes.putUserKeyValue(key, value);
    }

    JSONObject toJson() throws JSONException {
        UserStrategy strategy = Global.strategy;
        JSONObject json = new JSONObject();
        json.put("appId", Global.appId);
        // A null user id is reported as "unknown". Other null values passed to put remove their
        // key, so a missing deviceId or abi leaves no field.
        json.put("userId", userId == null ? "unknown" : userId);
        json.put("deviceId", deviceId);
        if (MacAddressHelper.canReadMacAddress) {
            json.put("macAddress", macAddress);
        }
        json.put("startTime", startTimeMillis);
        json.put("processName", Global.curProcessName);
        json.put("versionType", String.valueOf(Global.versionType));
        json.put("versionName", strategy.getVersionName());
        json.put("versionCode", strategy.getVersionCode());
        json.put("channel", strategy.getChannel());
        json.put("model", Build.MODEL);
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null);
        json.put("rooted", isRooted());
        // The attributes are copied through their string form while the lock on userAttributes is
        // held, so later puts do not change this report.
        synchronized (userAttributes) {
            JSONObject attributes = userAttributes.getUserAttributes();
            json.put("userAttributes", attributes == null ? null : new JSONObject(attributes.toString()));
        }
        return json;
    }

    private Boolean rooted;

    private synchronized boolean isRooted() {
        // Root detection runs once per instance. The synchronized method stops concurrent reports
        // from running it twice.
        if (rooted == null) {
            rooted = RootUtils.isDeviceRooted();
        }
        return rooted;
    }
}
