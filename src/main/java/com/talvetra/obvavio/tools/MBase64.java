/*
 * Base64 through Android's codec: encoding gives one line without breaks, and decoding uses the
 * default flags.
 */
package com.talvetra.obvavio.tools;

import android.util.Base64;

public class MBase64 {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
