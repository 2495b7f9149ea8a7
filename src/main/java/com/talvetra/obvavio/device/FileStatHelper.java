/*
 * Fetches a JSON array string from Coded.doCommand command 107 on the first call and caches it.
 * Each call parses the cached text into a new JSONArray.
 */
package com.talvetra.obvavio.device;

import android.text.TextUtils;

import com.talvetra.obvavio.Coded;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 文件状态获取类
 */
public class FileStatHelper {
    private static String file_stat_json = null;

    @SuppressWarnings("unused")
    public static JSONArray getFileStatByNative(){
        if(null == file_stat_json){
            try{
                // If the first attempt throws, including when the command returns null, a second
                // attempt is made. If that also throws, the method returns an empty array and
                // leaves the cache null, so the next call tries again.
                file_stat_json = new String(Coded.doCommand("".getBytes(),107));
            }catch (Throwable t){
                try{
                    file_stat_json = new String(Coded.doCommand("".getBytes(),107));
                }catch (Throwable tt){
                    return new JSONArray();
                }
            }
        }

        try{
            // Empty cached text and unparseable JSON both yield an empty array.
            if(TextUtils.isEmpty(file_stat_json)){
                return new JSONArray();
            }

            return new JSONArray(file_stat_json);
        }catch (JSONException e){
            return new JSONArray();
        }
    }
}
