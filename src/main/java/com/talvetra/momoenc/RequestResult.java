/*
 * Wraps a raw HTTP response and reads its status code from X-MZIPC and its token from X-PTOKEN
 * when built. Lookups are exact-case, with a lowercase retry only for those two names.
 */
package com.talvetra.momoenc;

import java.util.List;
import java.util.Map;

public class RequestResult {

    public Map<String, List<String>> headers;
    public byte[] data;
    public String token;
    public int mzipc  = -1;

    public RequestResult(Map<String, List<String>> headers, byte[] data) {
        this.headers = headers;
        try {
            // A missing or non-numeric header is swallowed, leaving mzipc at -1.
            mzipc = Integer.parseInt(getHeader("X-MZIPC"));
        } catch (Exception e) {
        }
        this.token = getHeader("X-PTOKEN");
        this.data = data;
    }

    public String getHeader(String key) {
        if(headers == null || headers.isEmpty()){
            return null;
        }
        List<String> header = headers.get(key);

        if(header == null || header.isEmpty()){
            if("X-MZIPC".equals(key) || "X-PTOKEN".equals(key)){
                header = headers.get(key.toLowerCase());
            }else{
                return null;
            }
        }

        if(header == null || header.isEmpty()){
            return null;
        }
        // Only the first value of a repeated header is used.
        return header.get(0);

    }
}
