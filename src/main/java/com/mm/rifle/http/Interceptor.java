package com.mm.rifle.http;

import java.net.HttpURLConnection;

/**
 * Sees each request to the crash server before it is sent (e.g. to add headers).
 */
public interface Interceptor {
    void intercept(HttpURLConnection connection);
}
