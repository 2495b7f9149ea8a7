/*
 * Counts encoding failures per key in a concurrent map and reports fallback once a key's count
 * passes the retry limit, beside shared debug and header settings.
 */
package com.talvetra.momoenc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 接口加密
 */
public class APIEncConfigs {

    public static boolean USER_DEBUG = false;

    private final static int MaxEncodeRetryCount = 2;

    public static String COOKIE_HEADER = "cookie";

    private static Map<String, Integer> failedMap = new ConcurrentHashMap<String, Integer>();

    public static boolean isEncFallBack(String key) {
        Integer count = failedMap.get(key);
        // With the limit of 2, a key falls back on its third recorded failure, since the check is
        // strictly greater than.
        return count != null && count.intValue() > MaxEncodeRetryCount;
    }

    /**
     * Synchronized so two callers cannot both read the same count and lose an increment.
     */
    public static synchronized void addFailedCount(String key) {
        Integer count = failedMap.get(key);
        if (count == null) {
            count = 1;
        } else {
            count = count + 1;
        }
        failedMap.put(key, count);
    }

    public static void reset() {
        failedMap.clear();
    }

    public static void reset(String key) {
        failedMap.remove(key);
    }
}
