/*
 * Turns bytes into a string through a native command, returning the literal "error" when native
 * returns null.
 */
package com.obvavio.common;

import com.obvavio.mmuid.android.Native;

public class MLString {

    public static String decode(byte[] b){

        byte[] result = Native.doCommand(b, 105);
        if (result != null) {
            return new String(result);
        }
        return "error";
    }
}
