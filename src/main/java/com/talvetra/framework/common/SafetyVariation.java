package com.talvetra.framework.common;

import com.google.common.base.Preconditions;

public class SafetyVariation {

    /**
     * 返回一个非空对象
     *
     * @param suspect    待侦测的目标。如果目标为空，则返回备用对象
     * @param defaultObj 备用对象，如果待侦测的目标为空，那么返回此对象。
     * @param <T>        泛型
     * @return 非空对象
     */
    public static <T> T nonNull(T suspect, T defaultObj) {
        // This check runs before suspect is looked at, so a null default throws
        // IllegalArgumentException even when suspect is non-null.
        Preconditions.checkArgument(defaultObj != null, "defaultObj is null");
        if (suspect == null) {
            return defaultObj;
        }
        return suspect;
    }

    /**
     * 返回一个非空对象
     *
     * @param suspect       待侦测的目标。如果目标为空，则返回备用对象
     * @param defaultReturn 备用对象提供者，如果待侦测的目标为空，返回 doReturn() 的结果。
     * @param <T>           泛型
     * @return 非空对象
     */
    public static <T> T nonNull(final T suspect, NonNullReturn<T> defaultReturn) {
        if (suspect != null) {
            return suspect;
        }
        // The supplier is only checked and called when suspect is null, and a null result throws
        // NullPointerException.
        Preconditions.checkArgument(defaultReturn != null, "defaultReturn is null");
        T result = defaultReturn.doReturn();
        Preconditions.checkNotNull(result, "defaultReturn.doReturn() returns with null value");
        return result;
    }


    interface NonNullReturn<T> {
        public T doReturn();
    }
}
