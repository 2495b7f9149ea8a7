/*
 * Null-tolerant element access for lists and arrays: indexed, first and last lookups return a
 * default instead of throwing, and listEquals compares two lists element by element in order. The
 * OrNull and one-argument variants delegate to the default-taking versions with null as the
 * default.
 */
package com.talvetra.framework.common;

import java.util.List;

public class CollectionsHelper {
    public static <T> T get(List<T> list, int index, T defaultValue) {
        // Example: for a list of size 3, index 3 or -1 returns defaultValue, so no
        // IndexOutOfBoundsException is thrown. A null list also returns defaultValue.
        return null != list && index >= 0 && index < list.size() ? list.get(index) : defaultValue;
    }

    public static <T> T getOrNull(List<T> list, int index) {
        return get(list, index, null);
    }

    public static <T> T get(T[] array, int index, T defaultValue) {
        return null != array && index >= 0 && index < array.length ? array[index] : defaultValue;
    }

    public static <T> T getOrNull(T[] array, int index) {
        return get(array, index, null);
    }

    public static <T> T first(List<T> list, T defaultValue) {
        return null == list || list.isEmpty() ? defaultValue : list.get(0);
    }

    public static <T> T first(List<T> list) {
        return first(list, null);
    }

    /**
     * Only the first element is checked and later ones are not scanned: for [null, "a"] the result
     * is defaultValue, not "a".
     */
    public static <T> T firstNonNull(List<T> list, T defaultValue) {
        T t = first(list, null);
        return t != null ? t : defaultValue;
    }

    public static <T> T first(T[] list, T defaultValue) {
        return null == list || list.length == 0 ? defaultValue : list[0];
    }

    public static <T> T first(T[] list) {
        return first(list, null);
    }

    public static <T> T firstNonNull(T[] list, T defaultValue) {
        T t = first(list, null);
        return t != null ? t : defaultValue;
    }

    public static <T> T last(List<T> list, T defaultValue) {
        return null == list || list.isEmpty() ? defaultValue : list.get(list.size() - 1);
    }

    public static <T> T last(List<T> list) {
        return last(list, null);
    }

    /**
     * As with firstNonNull, a null last element yields defaultValue and earlier elements are not
     * searched.
     */
    public static <T> T lastNonNull(List<T> list, T defaultValue) {
        T t = last(list, null);
        return t != null ? t : defaultValue;
    }

    public static <T> T last(T[] list, T defaultValue) {
        return null == list || list.length == 0 ? defaultValue : list[list.length - 1];
    }

    public static <T> T last(T[] list) {
        return last(list, null);
    }

    public static <T> T lastNonNull(T[] list, T defaultValue) {
        T t = last(list, null);
        return t != null ? t : defaultValue;
    }

    /**
     * list 元素之间顺序相等即满足条件 ，对象最好重写 equals 与 hashcode方法
     *
     * @param list1 list
     * @param list2 list
     * @param <T>   泛型
     * @return 元素顺序相等返回true 反之返回 false
     */
    public static <T> boolean listEquals(List<T> list1, List<T> list2) {
        // The same reference, including both being null, counts as equal. Exactly one null list
        // falls through to false.
        if (list1 == list2)
            return true;
        else if (list1 != null && list2 != null) {
            int size1 = list1.size();
            if (size1 != list2.size())
                return false;
            for (int i = 0; i < size1; i++) {
                T t1 = list1.get(i);
                T t2 = list2.get(i);
                // A null element matches only a null, and otherwise t1.equals(t2) decides. The
                // result therefore depends on the element type's equals.
                if (t1 == null) {
                    if (t2 == null)
                        continue;
                    else
                        return false;
                } else if (t1.equals(t2))
                    continue;
                else
                    return false;
            }
            // Reached only after every index matched, e.g. [1, null] against [1, null].
            return true;
        } else
            return false;
    }


}
