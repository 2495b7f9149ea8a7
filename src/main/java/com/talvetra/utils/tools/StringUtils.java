/*
 * Small string helpers: random ids made from UUIDs, and a null-or-empty test.
 */
package com.talvetra.utils.tools;

import java.util.UUID;

public class StringUtils {

    /** A new random id: 32 hex characters. */
    public static String generateRandomString() {
        // A UUID prints as 36 characters; dropping its 4 hyphens leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
