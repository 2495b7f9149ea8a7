/*
 * Converts bytes to a String through Coded.doCommand, returning "error" when that call yields
 * null.
 */
package com.talvetra.encrypt;

import com.talvetra.hdata.android.Coded;

public class MDString {

    public static String decode(byte[] d) {
        byte[] dd = Coded.doCommand(d, 105);
        if (dd == null) {
            return "error";
        }
        return new String(dd);
    }
}
