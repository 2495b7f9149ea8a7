/*
 * Fixed script and server-key versions, plus a native lookup of the server public key that uses
 * them.
 */
package com.talvetra.momoenc.util;

import com.talvetra.momo.util.jni.Coded;

public class LuaApiUtil {

    public final static String DefaultLocalPublicKeyHash = "f14dd39f";
    public final static int LUA_VERSION_DEFAULT = 1;
    private final static int LUA_SERVERKEY_DEFAULT = 2;

    /**
     * Returns data followed by its first half, for example "abcd" gives "abcdab" and "abc" gives
     * "abca"; null input throws.
     */
    public static String encrypt(String data) {
        return data + data.substring(0, data.length() / 2);
    }

    /**
     * Passes server-key version 2 and script version 1 to the native lookup.
     */
    public static byte[] getServerPk() {
        return Coded.getInstance().getServerPK(getServerPkVersion(), LUA_VERSION_DEFAULT);
    }

    public static int getScriptVersion() {
        return LUA_VERSION_DEFAULT;
    }
    
   public static int getServerPkVersion(){
    	return LUA_SERVERKEY_DEFAULT;
    }

}
