package com.talvetra.momoenc.config;

import java.util.Map;

/**
 * App-side settings and transport of the encryption module.
 */
public interface IEnConfig {

    /**
     * Posts the key-exchange form and returns the reply body, or null on failure.
     */
    String exchangeKey(Map<String, String> params, Map<String, String> headers);

    boolean isEncHost(String url);

    String getUserId();

    boolean isOpenEnc();

    String getUserAgent();

    boolean online();

    int getVersionCode();

    String getFixPToken();

    boolean loadLibrary(String libName);

    String getDefaultAesKey();
}
