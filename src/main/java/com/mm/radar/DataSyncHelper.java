/*
 * Runs a Boolean callable through one shared instance, one call at a time, and turns a null
 * callable or any thrown exception into false.
 */
package com.mm.radar;

import com.mm.radar.util.RadarDebugger;

import java.util.concurrent.Callable;

/**
 * 数据同步工具类
 */
public class DataSyncHelper {

    private DataSyncHelper() {}

    public static DataSyncHelper get() {
        return DataSyncHelper.Holder.syncHelper;
    }

    /**
     * Synchronized on the single shared instance, so concurrent callers run one after another; a
     * callable that returns a null Boolean fails on unboxing, and the catch turns that into false
     * too.
     */
    public synchronized boolean syncDo(Callable<Boolean> callable) {
        if (callable == null) {
            return false;
        }
        boolean result;
        try {
            result = callable.call().booleanValue();
        } catch (Exception e) {
            RadarDebugger.printStackTraces(e);
            result = false;
        }
        return result;
    }

    /**
     * The instance is created when get() first touches Holder.
     */
    private static class Holder {
        private static DataSyncHelper syncHelper = new DataSyncHelper();
    }
}
