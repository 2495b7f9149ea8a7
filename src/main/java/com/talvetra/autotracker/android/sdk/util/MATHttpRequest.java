package com.talvetra.autotracker.android.sdk.util;

import java.util.Map;

/**
 * The async post reports through the callback; the blocking post returns a string or throws.
 */
public interface MATHttpRequest {
    void post(String url, Map<String, String> params, final MATHttpUtil.AutoTrackHttpCallBack httpCallBack);
    String post(String url, Map<String, String> params) throws Exception;
}
