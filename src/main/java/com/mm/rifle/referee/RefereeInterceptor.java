package com.mm.rifle.referee;

import com.mm.rifle.http.Interceptor;

/**
 * The interceptor an app hands to UserStrategy.Builder.refereeInterceptor.
 */
public abstract class RefereeInterceptor implements Interceptor {
}
