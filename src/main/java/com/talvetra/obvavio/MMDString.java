/*
 * Turns a byte array into a string by passing it to Coded.doCommand with command 105, or returns
 * "error" when that returns null.
 */
package com.talvetra.obvavio;

/*
* 解密
* */
public class MMDString {
    public static String decode(byte[] code) {
        byte[] mmReturn = Coded.doCommand(code, 105);
        if (mmReturn == null) {
            return "error";
        }
        return new String(mmReturn);
    }
}
