package com.talvetra.obvavio;

/**
 * The native codec as the device-id module calls it: the same commands as
 * {@link com.talvetra.hdata.android.Coded}, which loads the library and binds the native methods.
 */
public class Coded {

    public static byte[] doCommand(byte[] inPut, int len) {
        return com.talvetra.hdata.android.Coded.doCommand(inPut, len);
    }
}
