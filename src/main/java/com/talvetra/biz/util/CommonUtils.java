/*
 * Helpers for API requests: an MD5 request signature built from sorted parameters, Base64
 * conversion that returns null for null input, and packing of dotted version strings into
 * comparable ints. getAPISign sorts the parameters by key through getSortedMapByKey. The signature
 * therefore does not depend on the caller's map iteration order. It then appends the secret and
 * the timestamp before hashing.
 */
package com.talvetra.biz.util;

import android.text.TextUtils;

import com.talvetra.mmutil.Base64;
import com.talvetra.module_log.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * API通用类
 *
 */
public class CommonUtils {

    /**
     * Appended as the secret= field after the sorted parameters in every signature source built by
     * getAPISign.
     */
    public final static String ENCRYPTKEY_HTTP = "YOUR_API_SECRET";

    /**
     * 获得md5接口sign签名字段签名
     */
    public static String getAPISign(Map<String, String> params, String now) {
        // For params {b=2, a=1} and now 123 the hashed source is a=1&b=2&secret=...&t=123. With
        // empty or null params it starts directly at secret=.
        StringBuilder EncriptSource = new StringBuilder();
        if (!CollectionUtils.isEmpty(params)) {
            Map<String, String> treeMap = getSortedMapByKey(params);
            for (Map.Entry<String, String> entry : treeMap.entrySet()) {
                // Values are appended as-is, without URL encoding; a null value becomes the text
                // null.
                EncriptSource.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        EncriptSource.append("secret=").append(ENCRYPTKEY_HTTP).append("&t=").append(now);
        String Sign = SecurityUtils.getMD5(EncriptSource.toString());

        LogUtils.d("CommonUtils", "Sign:" + Sign);
        return Sign;
    }

    /**
     * 按key正序排列一个Map
     */
    private static Map<String, String> getSortedMapByKey(Map<String, String> unSortedParams) {
        if (CollectionUtils.isEmpty(unSortedParams)) return unSortedParams;

        // Natural String order, which is case-sensitive, so uppercase keys sort before lowercase
        // ones; a null key makes compareTo throw.
        TreeMap sortedParams = new TreeMap<String, String>((key1, key2) -> key1.compareTo(key2));
        Iterator iter = unSortedParams.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            sortedParams.put(entry.getKey(), entry.getValue());
        }
        return sortedParams;

    }

    /**
     * 进行BASE64编码
     */
    public static String encodeBase64(byte[] b) {
        if (b == null) {
            return null;
        }
        return Base64.encode(b);
    }

    /**
     * base64 decode
     */
    public static byte[] decodeBase64(String str) {
        if (str == null) {
            return null;
        }
        return Base64.decode(str);
    }

    /**
     * 将版本号字符串转换为整数，无法解析时返回-1
     * <p>
     * 5.4.2 -> 500400200
     * 11.2 -> 1100200000
     * 10.8 -> 1000800000
     */
    public static int getVersionFromString(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            String[] valueArray = value.split("\\.");
            if (valueArray.length == 1) {
                // A lone 5 becomes 500000000.
                return Integer.parseInt(value + "00000000");
            } else if (valueArray.length == 2) {
                // %03d only pads, so a part of 1000 or more takes four digits and shifts every
                // later slot.
                String second = String.format("%03d", Integer.parseInt(valueArray[1].trim()));
                return Integer.parseInt(valueArray[0].trim() + second.trim() + "00000");
            } else if (valueArray.length == 3) {
                String second = String.format("%03d", Integer.parseInt(valueArray[1].trim()));
                String third = String.format("%03d", Integer.parseInt(valueArray[2].trim()));
                return Integer.parseInt(valueArray[0].trim() + second + third + "00");
            } else if (valueArray.length == 4) {
                String second = String.format("%03d", Integer.parseInt(valueArray[1].trim()));
                String third = String.format("%03d", Integer.parseInt(valueArray[2].trim()));
                String forth = String.format("%02d", Integer.parseInt(valueArray[3].trim()));
                return Integer.parseInt(valueArray[0].trim() + second + third + forth);
            }
        } catch (Exception e) {
            LogUtils.e("version_error", e.getMessage());
        }

        // Also the result for five or more parts.
        return -1;
    }
}
