package com.talvetra.hdata.android;

import com.talvetra.utils.tools.LibraryLoader;
import com.talvetra.utils.tools.MLog;

// Native commands backed by the "smses" library.
public class Coded {

    static {
        try {
            LibraryLoader.loadLibrary("smses");
        } catch (Exception e) {
            MLog.printStackTrace(e);
        }
    }

    public static native byte[] doCommand(byte[] inPut, int len);

    public static native byte[] doCommand2(int inPut, int len);
}
