/*
 * Resolves the four endpoint URLs used for event reporting, batch schema saving, element lookup
 * and registration validation. Each method looks up a MATRequestBridger through MATBridgeManager
 * on every call. If one is registered and returns a non-empty URL, that URL is used; otherwise the
 * built-in constant is returned. A bridge registered later therefore takes effect on the next
 * request, without any caching here.
 */
package com.talvetra.autotracker.android.sdk.util;

import android.text.TextUtils;

import com.talvetra.autotracker.android.sdk.bridge.MATBridgeManager;
import com.talvetra.autotracker.android.sdk.bridge.MATRequestBridger;

public class AutoTrackHttpConstant {
    public final static String SAVE = "https://point-gateway.example/javapoints/m/point/report/save";
    public final static String SAVESCHEMA = "https://point-gateway.example/javapoints/m/point/report/saveSchemaBatch";
    public final static String GETELEMENTS = "https://point-gateway.example/javapoints/m/point/report/getElements";
    public final static String VALIDATEREGISTER = "https://point-gateway.example/javapoints/validation/register";

    public static String saveUrl() {
        MATRequestBridger registerBridge = MATBridgeManager.obtianBridger(MATRequestBridger.class);
        // TextUtils.isEmpty counts both null and "" as empty, so either value falls back to SAVE.
        // When the bridge URL is used, saveUrl() is called twice.
        if (registerBridge != null
                && !TextUtils.isEmpty(registerBridge.saveUrl())) {
            return registerBridge.saveUrl();
        } else {
            return SAVE;
        }
    }

    public static String saveSchema() {
        MATRequestBridger registerBridge = MATBridgeManager.obtianBridger(MATRequestBridger.class);
        if (registerBridge != null
                && !TextUtils.isEmpty(registerBridge.saveSchemaUrl())) {
            return registerBridge.saveSchemaUrl();
        } else {
            return SAVESCHEMA;
        }
    }

    /**
     * pullSDKConfig posts its configuration query to this URL.
     */
    public static String getElementUrl() {
        MATRequestBridger registerBridge = MATBridgeManager.obtianBridger(MATRequestBridger.class);
        if (registerBridge != null
                && !TextUtils.isEmpty(registerBridge.getElementUrl())) {
            return registerBridge.getElementUrl();
        } else {
            return GETELEMENTS;
        }
    }

    public static String validateRegistration() {
        MATRequestBridger registerBridge = MATBridgeManager.obtianBridger(MATRequestBridger.class);
        if (registerBridge != null
                && !TextUtils.isEmpty(registerBridge.validateRegistrationUrl())) {
            return registerBridge.validateRegistrationUrl();
        } else {
            return VALIDATEREGISTER;
        }
    }
}
