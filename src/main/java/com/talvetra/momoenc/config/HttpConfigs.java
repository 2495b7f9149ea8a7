/*
 * Shared string constants for the package: the log tag, header names and the form keys used in
 * requests.
 */
package com.talvetra.momoenc.config;

public class HttpConfigs {
    public static final String TAG = "momoenc";

    public static final String KEY_MZIP = "mzip";
    public static final String KEY_MZIPC = "X-MZIPC";

    public static final String HEADER_USERANGEN = "useang";
    public static final String HEADEP_CHECK_HISTORY = "checkhistory";


    public static final String KEY_KV = "X-KV";
    public static final String KEY_LV = "X-LV";
    public static final String KEY_SIGN = "X-SIGN";
    public static final String KEY_TOKEN = "X-PTOKEN";
    /**
     * KEY_CLIENT_KEY, KEY_CODE_VERSION and KEY_KV are the form fields that EncApi.exchangeKey
     * fills.
     */
    public static final String KEY_CLIENT_KEY = "ck";
    public static final String KEY_CODE_VERSION = "code_version";
    public static final String KEY_MAPID = "map_id";
}
