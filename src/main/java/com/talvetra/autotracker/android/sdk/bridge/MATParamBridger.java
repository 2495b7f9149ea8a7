package com.talvetra.autotracker.android.sdk.bridge;

/**
 * Supplies the user and device fields of each event; the host registers an implementation with
 * MATBridgeManager.registerBridger(MATParamBridger.class, ...).
 */
public interface MATParamBridger {
    String getUserId();

    String getAppVersion();

    String getIp();

    String getAppBuildVersion();

    String getPlatformVersion();

    String getDeviceBrand();

    String getLng();

    String getLat();

    String getGuestId();

    String getAbTestId();

    String getDeviceModel();

    String getOAID();

    String getDeviceId();
}
