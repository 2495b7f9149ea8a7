package com.talvetra.obvavio.device.oaid;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * OAID (the anonymous device id of the MSA alliance) of the device, looked up off the caller's thread.
 * Devices whose system offers it through the platform id provider answer it; elsewhere the getter
 * gets an error.
 */
public class DeviceOAID {

    private static final String ID_PROVIDER = "com.android.id.impl.IdProviderImpl";

    public static void getOAID(final Context context, final IGetter getter) {
        if (context == null) {
            getter.onOAIDGetError(new IllegalArgumentException("context is null"));
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                Class<?> provider = Class.forName(ID_PROVIDER);
                Method method = provider.getMethod("getOAID", Context.class);
                Object oaid = method.invoke(provider.newInstance(), context.getApplicationContext());
                if (oaid == null || oaid.toString().isEmpty()) {
                    getter.onOAIDGetError(new IllegalStateException("OAID empty"));
                } else {
                    getter.onOAIDGetComplete(oaid.toString());
                }
            } catch (Exception e) {
                getter.onOAIDGetError(e);
            }
        }, "oaid");
        thread.setDaemon(true);
        thread.start();
    }
}
