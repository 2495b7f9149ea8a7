/*
 * Fetches a JSON string from Coded.doCommand command 101 on the first call and caches it. Each
 * call parses the cached text into a fresh JSONObject.
 */
package com.talvetra.obvavio.device;

import com.talvetra.obvavio.Coded;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过native获取build信息
 */
public class BuildInfoHelper {
    private static String build_info = null;

    @SuppressWarnings("unused")
    public static JSONObject getBuildInfoByNative(){
        if(build_info == null){
            try{
                // A null result makes new String throw. The catch retries once and stores "" if
                // the retry is also null; an exception thrown by the retry itself propagates.
                build_info = new String(Coded.doCommand("".getBytes(),101));
            }catch (Throwable t){
                byte[] retry = Coded.doCommand("".getBytes(),101);
                build_info = retry == null ? "" : new String(retry);
            }
        }

        try{
            return new JSONObject(build_info);
        }catch (JSONException e){
            return new JSONObject();
        }
    }
}
