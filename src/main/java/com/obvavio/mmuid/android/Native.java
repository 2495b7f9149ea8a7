package com.obvavio.mmuid.android;

/**
 * The native codec as the mmuid module calls it: the same commands as
 * {@link com.talvetra.hdata.android.Coded}, which loads the library and binds the native methods.
 */
public class Native {

    public static byte[] doCommand(byte[] inPut, int len) {
        return com.talvetra.hdata.android.Coded.doCommand(inPut, len);
    }
}
