package com.galravan.photon.push.thirdparty;

import android.util.Log;

/**
 * Log of the push core and its engines, under one tag.
 */
public class PushLogger {

    private static final String TAG = "PhotonPush";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void printStack(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
