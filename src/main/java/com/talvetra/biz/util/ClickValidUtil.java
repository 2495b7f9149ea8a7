/*
 * Throttles repeated taps by comparing SystemClock uptime against one static timestamp. That
 * timestamp is shared by now() and every clickValid* method, so each check measures from the last
 * call any of them accepted or stamped. Each check accepts the first call outright and rejects
 * calls that come sooner than its threshold without moving the timestamp. Otherwise it stores the
 * new time and returns true. clickInnerShowToast keeps its own timestamp with a fixed one-second
 * window.
 */
package com.talvetra.biz.util;

import android.os.SystemClock;

/**
 * 点击频次时间验证
 *
 */
public class ClickValidUtil {

    protected final String TAG = "ClickValidUtil";

    /**
     * Sentinel meaning no tap has been recorded yet; uptime counts up from boot and is never
     * negative, so a real time cannot equal it.
     */
    private final static long NULL_LONG = -1l;//未记录过点击时的标记值
    private static long mLastClickTime = NULL_LONG;
    private static long INNER_LAST_TIME = NULL_LONG;
    private final static long SHORTEST_CLICK = 200;
    private final static long SHORT_CLICK = 300;
    private final static long NORMAL_CLICK = 500;
    private final static long LONG_CLICK = 700;

    private ClickValidUtil() {

    }

    /**
     * 立即记录这一次点击时间
     */
    public static void now() {
        // Stamps the time without any check, so the next clickValid* call measures its interval
        // from this moment instead of the last accepted tap.
        mLastClickTime = SystemClock.uptimeMillis();
    }

    /**
     * 判断这次和上一次的点击间隔是否不少于200毫秒
     */
    public static boolean clickValiShortest() {

        if (mLastClickTime == NULL_LONG) {
            mLastClickTime = SystemClock.uptimeMillis();
            return true;
        }

        long currentTime = SystemClock.uptimeMillis();
        // Only accepted calls move the stamp. With a stamp at 1000 ms, a call at 1150 gives 150 <
        // 200 and is rejected with the stamp left at 1000. A call at 1250 is accepted and becomes
        // the new stamp.
        long interval = Math.abs((currentTime - mLastClickTime));
        if (interval < SHORTEST_CLICK) {
            return false;
        }

        mLastClickTime = SystemClock.uptimeMillis();
        return true;
    }

    /**
     * 判断这次和上一次的点击间隔是否不少于300毫秒
     */
    public static boolean clickValidShort() {
        if (mLastClickTime == NULL_LONG) {
            mLastClickTime = SystemClock.uptimeMillis();
            return true;
        }

        long currentTime = SystemClock.uptimeMillis();
        long interval = Math.abs((currentTime - mLastClickTime));
        // Because the stamp is shared, a clickValidLong accepted just before makes this check
        // measure from that same moment.
        if (interval < SHORT_CLICK) {
            return false;
        }

        mLastClickTime = SystemClock.uptimeMillis();
        return true;
    }

    /**
     * 判断这次和上一次的点击间隔是否不少于500毫秒
     */
    public static boolean clickValidNormal() {
        if (mLastClickTime == NULL_LONG) {
            mLastClickTime = SystemClock.uptimeMillis();
            return true;
        }

        long currentTime = SystemClock.uptimeMillis();
        long interval = Math.abs((currentTime - mLastClickTime));
        if (interval < NORMAL_CLICK) {
            return false;
        }

        mLastClickTime = SystemClock.uptimeMillis();
        return true;
    }

    /**
     * 判断这次和上一次的点击间隔是否不少于700毫秒
     * 耗时较长的操作，请使用此判断，优势：1.限制时间间隔；2.检测重复的点击请求；
     */
    public static boolean clickValidLong() {
        if (mLastClickTime == NULL_LONG) {
            mLastClickTime = SystemClock.uptimeMillis();
            return true;
        }

        long currentTime = SystemClock.uptimeMillis();
        long interval = Math.abs((currentTime - mLastClickTime));
        if (interval < LONG_CLICK) {
            return false;
        }

        mLastClickTime = SystemClock.uptimeMillis();
        return true;
    }

    public static boolean clickInnerShowToast(String toast) {
        // Separate from mLastClickTime, so these checks neither block nor are blocked by the
        // clickValid* methods.
        if (INNER_LAST_TIME == NULL_LONG) {
            INNER_LAST_TIME = SystemClock.uptimeMillis();
            return true;
        }

        long currentTime = SystemClock.uptimeMillis();
        long interval = Math.abs((currentTime - INNER_LAST_TIME));
        // Fixed one-second window: a call 999 ms after the last accepted one returns false, one at
        // 1000 ms returns true.
        if (interval < 1 * 1000) {
            return false;
        }

        INNER_LAST_TIME = SystemClock.uptimeMillis();
        return true;
    }

    /**
     * 自定义间隔时间
     */
    public static boolean clickValidCustomTime(long cdTime){
        if (mLastClickTime == NULL_LONG) {
            mLastClickTime = SystemClock.uptimeMillis();
            return true;
        }

        long currentTime = SystemClock.uptimeMillis();
        long interval = Math.abs((currentTime - mLastClickTime));
        // A cdTime of zero or less accepts every call, since the absolute interval is never
        // negative.
        if (interval < cdTime) {
            return false;
        }

        mLastClickTime = SystemClock.uptimeMillis();
        return true;
    }

}
