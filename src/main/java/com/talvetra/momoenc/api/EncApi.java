/*
 * Runs a key exchange with the server and stores the resulting key state. It first saves the
 * generator's local key details and then encrypts the Base64-decoded local public key through
 * native Coded with the configured default AES key. It posts that key with the version, hash, type
 * and url through the configured exchangeKey call. It applies any degrade tokens whose signature
 * verifies. Last, it saves a complete key record holding the shared secret and the AES key derived
 * from it.
 */
package com.talvetra.momoenc.api;

import android.text.TextUtils;

import com.talvetra.mmutil.Base64;
import com.talvetra.mmutil.StringUtils;
import com.talvetra.momo.util.jni.Coded;
import com.talvetra.momoenc.APIEncConfigs;
import com.talvetra.momoenc.APIKeyGenerator;
import com.talvetra.momoenc.APIKeyholder;
import com.talvetra.momoenc.EncManager;
import com.talvetra.momoenc.config.HttpConfigs;
import com.talvetra.momoenc.util.LuaApiUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EncApi {

    /**
     * Any exception propagates to the caller, including JSON errors from a response that cannot be
     * parsed or has no "data" object; in that case only the first save has run.
     */
    public static void exchangeKey(APIKeyGenerator generator, String cookie, int type, String url) throws Exception {

        Map<String, String> params = new HashMap<>();
        String clientKey = generator.getLPublicKey();
        // 设置本地key信息
        APIKeyholder.APIKeyInfo keyInfo = new APIKeyholder.APIKeyInfo();
        keyInfo.localPublicKey = generator.getLPublicKey();
        keyInfo.localPublicKeyHash = generator.getLHash();
        keyInfo.serverPublicKeyVersion = generator.getServerPublicKeyVersion();
        // Saved before the request, so the local key and versions are recorded even if the
        // exchange later throws; the false argument selects a different saveKeyInfo call from the
        // final one.
        APIKeyholder.getInstance().saveKeyInfo(keyInfo, false);
        if (!StringUtils.isEmpty(clientKey)) {
            byte[] keys = Base64.decode(clientKey.getBytes());
            byte[] aes = EncManager.getEnConfig().getDefaultAesKey().getBytes();
            // computeOutputLength only sizes a scratch buffer; aesEncode returns the count
            // actually written, so just the first length bytes are copied out and Base64 encoded.
            byte[] temp = new byte[Coded.getInstance().computeOutputLength(keys.length, 1)];
            int length = Coded.getInstance().aesEncode(keys, keys.length, aes, aes.length, temp);
            byte[] result = new byte[length];
            System.arraycopy(temp, 0, result, 0, length);
            params.put(HttpConfigs.KEY_CLIENT_KEY, Base64.encode(result));
        }
        // The version is always sent as a decimal string, for example 2 becomes "2", while the
        // client key and hash are only added when non-empty.
        params.put(HttpConfigs.KEY_CODE_VERSION, "" + keyInfo.serverPublicKeyVersion);
        String clientKeyHash = generator.getLHash();
        if (!StringUtils.isEmpty(clientKeyHash)) {
            params.put(HttpConfigs.KEY_KV, clientKeyHash);
        }
        Map<String, String> header = null;
        // Extra headers are built only for a non-empty cookie; otherwise null is passed and the
        // config sends no caller headers.
        if (!TextUtils.isEmpty(cookie)) {
            header = new HashMap<>();
            header.put(APIEncConfigs.COOKIE_HEADER, cookie);
            header.put("x_source", "platform");
        }
        params.put("type", String.valueOf(type));
        params.put("url", url);
        String jsonStr = EncManager.getEnConfig().exchangeKey(params, header);
        JSONObject rootObj = new JSONObject(jsonStr);
        JSONObject dataObj = rootObj.getJSONObject("data");
        // Degrade data is optional, and tokens are applied only when plain_config is non-empty and
        // its signature checks out; a missing config_kv reads as 0. Because plain_config is parsed
        // before verification, malformed text throws even if unsigned.
        JSONObject degradeObj = dataObj.optJSONObject("degrade");
        if (degradeObj != null) {
            String plainConfig = degradeObj.optString("plain_config");
            if (!TextUtils.isEmpty(plainConfig)) {
                JSONObject degradeConfigObj = new JSONObject(plainConfig);
                String plainConfigKey = degradeObj.optString("config_key");
                int configKv = degradeObj.optInt("config_kv");
                // 校验配置签名
                if (Coded.getInstance().verifySignToken(plainConfig, plainConfigKey, configKv)) {
                    Iterator<String> it = degradeConfigObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String val = degradeConfigObj.optString(key);
                        // Pairs with an empty key or value are skipped, so only non-empty entries
                        // reach setToken.
                        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
                            continue;
                        }
                        APIKeyholder.getInstance().setToken(key, val);
                    }
                }
            }
        }
        // A fresh record is built and every value is read again from the generator; hasChangeKey
        // set to true marks the completed exchange.
        keyInfo = new APIKeyholder.APIKeyInfo();
        keyInfo.serverPublicKeyVersion = generator.getServerPublicKeyVersion();
        keyInfo.localPublicKeyHash = generator.getLHash();
        keyInfo.localPublicKey = generator.getLPublicKey();
        keyInfo.shareSecret = generator.getSharedSecret();
        // 生成aes_key
        keyInfo.aesKey = generator.getAesKey(keyInfo.shareSecret);
        keyInfo.LuaVersion = LuaApiUtil.getScriptVersion();
        keyInfo.hasChangeKey = true;
        APIKeyholder.getInstance().saveKeyInfo(keyInfo);
    }
}
