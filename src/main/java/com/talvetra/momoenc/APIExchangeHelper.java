/*
 * Serialises client key exchanges behind one lock. Callers waiting on checkWaitForExchange block
 * until the exchange running under that lock finishes. exchangeKeySync generates a fresh client
 * key and records both the old and new key hashes in a history set before calling the exchange
 * API. A success resets the shared failure counter to zero, and a failure increments it. More than
 * three consecutive failures put the helper in fallback until the counter is reset.
 */
package com.talvetra.momoenc;

import com.galravan.mdlog.MDLog;
import com.talvetra.mmutil.StringUtils;
import com.talvetra.momoenc.api.EncApi;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class APIExchangeHelper {
    private static final int MAX_CHANGE_FAILED_COUNT = 3;
    /**
     * Hashes of keys already exchanged or being exchanged, so requests that fail with the same
     * stale key trigger only one exchange.
     */
    private static final Set<String> historyKeySet = new HashSet<String>();
    private static int keyChangeFaild = 0;
    private static Lock lock = new ReentrantLock();
    private static boolean exchangingKey = false;

    public static void resetHistorySet() {
        historyKeySet.clear();
    }

    public static void checkWaitForExchange(String url) {
        MDLog.d("momoenc", "@@@@@@!! checkWaitForExchange url: %s", url);
        if (StringUtils.isEmpty(url)) {
            throw new InvalidParameterException("request with null url");
        }

        // blocks while a key exchange holds the lock
        lock.lock();
        lock.unlock();
    }

    public static void exchangeKeySync(String currentXKV) {
        exchangeKeySync(currentXKV, 1, null);
    }

    public static void exchangeKeySync(String currentXKV, int type, String url) {
        exchangeKeySync(currentXKV, null, type, url);
    }

    public synchronized static void exchangeKeySync(String currentXKV, String cookie, int type, String url) {
        if (exchangingKey) {
            return;
        }

        lock.lock();
        try {
            exchangingKey = true;
            //check if need to exchange key
            if (historyKeySet.contains(currentXKV)) {
                MDLog.d("momoenc", "@@@@@@!! exchangeKeySync return currentXKV:" + currentXKV);
                return;
            }
            //generate new key
            APIKeyGenerator generator = new APIKeyGenerator();
            generator.init();
            historyKeySet.add(generator.getLHash());
            // Keeping currentXKV here makes later calls with this old key return early; only the
            // catch below removes it again.
            historyKeySet.add(currentXKV);

            try {
                MDLog.d("momoenc", "@@@@@@!! exchangeKeySync continue currentXKV:" + currentXKV + "   newXKV:" + generator.getLHash());
                EncApi.exchangeKey(generator, cookie, type, url);
                keyChangeFaild = 0;
            } catch (Exception e) {
                //exchange failed, allow the current key to be exchanged again
                historyKeySet.remove(currentXKV);
                keyChangeFaild++;
                MDLog.printErrStackTrace("momoenc", e);
            } finally {
                // The new key's hash is removed on success and on failure alike, so after a
                // success only the replaced key stays recorded.
                historyKeySet.remove(generator.getLHash());
                MDLog.d("momoenc", "@@@@@@!! condition.signalAll() currentXKV:" + currentXKV);
            }
        } finally {
            exchangingKey = false;
            lock.unlock();
        }
    }

    public static boolean isExchangeFallback() {
        // Fallback starts at the fourth consecutive failure, since the limit is 3 and the check is
        // strictly greater.
        return keyChangeFaild > MAX_CHANGE_FAILED_COUNT;
    }

    public static int getExchangeFaildCount() {
        return keyChangeFaild;
    }

    public static void countExchangeFaild() {
        keyChangeFaild++;
    }

    public static void resetExchangeFallback() {
        keyChangeFaild = 0;
    }
}
