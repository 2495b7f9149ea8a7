/*
 * Builds a JSONObject through chained put calls that never throw. Each type has two entry points:
 * one takes a value directly, the other takes a ValueProvider whose exceptions are caught and
 * replaced by a per-type fallback. Both paths end in putSafe and normalize, which substitute the
 * fallback for null or empty-string values and turn Lists into JSONArrays. toString serialises
 * whatever has been accumulated.
 */
package com.talvetra.utils.tools;

import com.talvetra.encrypt.MDString;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构造json，拒绝空处理、空参数
 */
public class MMJSON {

    private static final String EMPTY_STRING = MDString.decode(new byte[]{});
    /**
     * Used as the fallback for both int and long fields, so -1 in the output may mean a missing
     * value or a failed provider.
     */
    private static final int EMPTY_INT = -1;
    private static final long EMPTY_LONG = -1L;
    /**
     * These are shared immutable lists; normalize wraps them in a new JSONArray, so the shared
     * instance itself is never stored.
     */
    private static final List<JSONObject> EMPTY_JSON_LIST = Collections.emptyList();
    private static final List<String> EMPTY_STRING_LIST = Collections.emptyList();

    /**
     * Unlike Supplier, get may throw checked exceptions; the tryPut methods catch them and store
     * the fallback instead.
     */
    @FunctionalInterface
    public interface ValueProvider<T> {
        T get() throws Exception;
    }

    /**
     * JSONObject.put replaces existing keys, so putting the same key twice keeps the last value.
     */
    private final JSONObject data = new JSONObject();

    /**
     * 添加字符串字段，异常或null时写入空字符串
     */
    public MMJSON putString(String key, ValueProvider<String> provider) {
        return tryPutString(key, provider);
    }

    /**
     * 添加整型字段，异常或null时写入 -1
     */
    public MMJSON putInt(String key, ValueProvider<Integer> provider) {
        return tryPutInt(key, provider);
    }

    /**
     * 添加长整型字段，异常或null时写入 -1
     */
    public MMJSON putLong(String key, ValueProvider<Long> provider) {
        return tryPutLong(key, provider);
    }

    /**
     * 添加 JSON 字段，异常或null时写入空的 JSONObject
     */
    public MMJSON putJson(String key, ValueProvider<JSONObject> provider) {
        return tryPutJson(key, provider);
    }

    /**
     * 添加 JSON 数组字段，异常或null时写入空列表
     */
    public MMJSON putJsonList(String key, ValueProvider<List<JSONObject>> provider) {
        return tryPutJsonList(key, provider);
    }

    /**
     * 添加字符串数组字段，异常或null时写入空列表
     */
    public MMJSON putStringList(String key, ValueProvider<List<String>> provider) {
        return tryPutStringList(key, provider);
    }

    /**
     * 直接赋值字符串字段，仍然执行空字符串兜底
     */
    public MMJSON putString(String key, String value) {
        // A null or empty value is stored as "", because normalize returns the fallback for both.
        return putSafe(key, value, "");
    }

    /**
     * 直接赋值整型字段，仍然执行 -1 兜底
     */
    public MMJSON putInt(String key, Integer value) {
        return putSafe(key, value, EMPTY_INT);
    }

    /**
     * 直接赋值长整型字段，仍然执行 -1 兜底
     */
    public MMJSON putLong(String key, Long value) {
        return putSafe(key, value, EMPTY_LONG);
    }

    /**
     * 直接赋值 JSON 字段，仍然执行空 JSONObject 兜底
     */
    public MMJSON putJson(String key, JSONObject value) {
        return putSafe(key, value, new JSONObject());
    }

    /**
     * 直接赋值 JSON 数组字段，仍然执行空列表兜底
     */
    public MMJSON putJsonList(String key, List<JSONObject> value) {
        return putSafe(key, value, EMPTY_JSON_LIST);
    }

    /**
     * 直接赋值字符串数组字段，仍然执行空列表兜底
     */
    public MMJSON putStringList(String key, List<String> value) {
        return putSafe(key, value, EMPTY_STRING_LIST);
    }

    /**
     * 非泛型系列兜底
     */
    public MMJSON putRaw(String key, Object value, Object fallback) {
        return putSafe(key, value, fallback);
    }

    @Override
    public String toString() {
        return data.toString();
    }

    private MMJSON tryPutString(String key, ValueProvider<String> provider) {
        try {
            // Any exception from provider.get is caught below, and the key is still written.
            return putSafe(key, provider.get(), "");
        } catch (Exception ignore) {
            return putSafe(key, "", "");
        }
    }

    private MMJSON tryPutInt(String key, ValueProvider<Integer> provider) {
        try {
            return putSafe(key, provider.get(), EMPTY_INT);
        } catch (Exception ignore) {
            // For example, a provider that throws gives putSafe(key, -1, -1), and the field is
            // stored as -1.
            return putSafe(key, EMPTY_INT, EMPTY_INT);
        }
    }

    private MMJSON tryPutLong(String key, ValueProvider<Long> provider) {
        try {
            return putSafe(key, provider.get(), EMPTY_LONG);
        } catch (Exception ignore) {
            return putSafe(key, EMPTY_LONG, EMPTY_LONG);
        }
    }

    private MMJSON tryPutJson(String key, ValueProvider<JSONObject> provider) {
        try {
            return putSafe(key, provider.get(), new JSONObject());
        } catch (Exception ignore) {
            return putSafe(key, new JSONObject(), new JSONObject());
        }
    }

    private MMJSON tryPutJsonList(String key, ValueProvider<List<JSONObject>> provider) {
        try {
            return putSafe(key, provider.get(), EMPTY_JSON_LIST);
        } catch (Exception ignore) {
            return putSafe(key, EMPTY_JSON_LIST, EMPTY_JSON_LIST);
        }
    }

    private MMJSON tryPutStringList(String key, ValueProvider<List<String>> provider) {
        try {
            return putSafe(key, provider.get(), EMPTY_STRING_LIST);
        } catch (Exception ignore) {
            return putSafe(key, EMPTY_STRING_LIST, EMPTY_STRING_LIST);
        }
    }

    /**
     * Always returns this, allowing chaining. If the first put fails, the method retries once with
     * the fallback; a second failure leaves the key unset.
     */
    private MMJSON putSafe(String key, Object value, Object fallback) {
        try {
            data.put(key, normalize(value, fallback));
        } catch (Exception ignore) {
            try {
                // Normalizing against JSONObject.NULL means a null fallback is stored as JSON
                // null. For example, putRaw("k", Double.NaN, null) is rejected by the first put
                // and then stored as null.
                data.put(key, normalize(fallback, JSONObject.NULL));
            } catch (Exception ignoreAgain) {
                // 不影响业务流程
            }
        }
        return this;
    }

    private Object normalize(Object value, Object fallback) throws JSONException {
        if (value == null) {
            value = fallback;
        }
        // This check runs after null substitution, so both null and "" resolve to the fallback.
        // For example, putRaw("k", "", 0) stores 0.
        if (value instanceof String && ((String) value).isEmpty()) {
            return fallback;
        }
        if (value instanceof List) {
            // Each List becomes a JSONArray of its elements; for example, ["a","b"] is stored as
            // ["a","b"] and an empty list as [].
            return new JSONArray((List<?>) value);
        }
        return value;
    }
}
