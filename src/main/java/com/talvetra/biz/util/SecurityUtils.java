package com.talvetra.biz.util;

import com.talvetra.mmutil.StringUtils;

public class SecurityUtils {

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String getMD5(String str) {
        return StringUtils.md5(str);
    }
}
