/*
 * Decides from a request header whether a custom user agent should be appended.
 */
package com.talvetra.momoenc.util;

import java.util.Map;

import static com.talvetra.momoenc.config.HttpConfigs.HEADER_USERANGEN;

public class HttpRequestHelper {


    /**
     * Returns true unless the "useang" header equals "false", ignoring case; a null map, a missing
     * key or a null value all give true.
     */
    public static boolean needAppendCustomAngent(Map<String, String> headers) {
        boolean append = true;
        if (headers != null) {
            if (headers.containsKey(HEADER_USERANGEN)) {
                String useage = headers.get(HEADER_USERANGEN);
                append = !"false".equalsIgnoreCase(useage);
            }
        }
        return append;
    }
}
