package com.talvetra.momo.util.jni;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Source of the key that protects the stored API key. The key is not held here: it comes from the setting
 * {@link #STORAGE_KEY}, and named keys are derived from it.
 */
public class Codec {
    public static final String STORAGE_KEY = "momoenc.storageKey";

    /** The storage key itself. */
    public static String hfdwefher() {
        String key = System.getProperty(STORAGE_KEY);
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException(STORAGE_KEY + " is not set");
        }
        return key;
    }

    /** The key named name: hex HMAC-SHA256 of name under the storage key. */
    public static String getAESKey(String name) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hfdwefher().getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(name.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException("storage key", e);
        }
    }
}
