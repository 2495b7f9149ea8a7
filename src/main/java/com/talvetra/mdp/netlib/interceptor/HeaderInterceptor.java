/*
 * Reads the header map from RetrofitFactory on every request, so a change to it applies from the
 * next call on. Entries are only ever added to a rebuilt copy of the request, and a name the
 * request already has is skipped, so no header of the request is replaced.
 */
package com.talvetra.mdp.netlib.interceptor;

import com.talvetra.mdp.netlib.RetrofitFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the configured common headers (HttpConfig.setHeader) to every request; a header the request
 * already carries is kept.
 */
public final class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HashMap<String, String> headers = RetrofitFactory.getHeader();
        // With no map or an empty one, the original request goes on unchanged and no builder is
        // made.
        if (headers == null || headers.isEmpty()) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Entries with a null value are skipped, because OkHttp does not accept a null header
            // value.
            if (entry.getValue() != null && request.header(entry.getKey()) == null) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
