/*
 * Holds client key records by public-key hash as a singleton, tracks the current one, and persists
 * it to a file. The file holds Base64-wrapped JSON, AES-encrypted, in the app files directory, or
 * enc.config in debug mode. The constructor loads that file. getLocal returns a record only when
 * it has a hash, a public key and hasChangeKey set, rebuilding the AES key from the stored secret.
 * Tokens are cached in memory in front of shared preferences, and a process-wide map id combines
 * the clock with a random four-digit number.
 */
package com.talvetra.momoenc;

import android.text.TextUtils;

import com.galravan.mdlog.MDLog;
import com.talvetra.mmutil.Base64;
import com.talvetra.mmutil.IOUtils;
import com.talvetra.mmutil.StringUtils;
import com.talvetra.momo.util.jni.Codec;
import com.talvetra.momoenc.util.AES;
import com.talvetra.momoenc.util.LuaApiUtil;
import com.talvetra.momoenc.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class APIKeyholder {
    /**
     * Null until a record is loaded or saved, in which case getCurrentKeyInfo returns null.
     */
    private String currentKeyHash = null;
    private Map<String, APIKeyInfo> keyInfos = new HashMap<String, APIKeyholder.APIKeyInfo>();
    /**
     * In-memory token cache in front of the preferences, so each key is read from storage at most
     * once.
     */
    private Map<String, String> fallbackMap = new ConcurrentHashMap<String, String>();
    private String clientKey;
    private String keyVersion;
    private String codeVerson;
    private SharedPreferencesUtil su;

    private APIKeyholder() {
        su = SharedPreferencesUtil.getInstance(EncManager.sContext, "api_key_holder_6.5.1");
        // A missing, unreadable or incomplete file leaves the holder with no current key.
        APIKeyInfo local = getLocal();
        MDLog.d("momoenc", "@@@@@@@@@@ APIKeyholder getlocalresult :" + local);
        if (local != null) {
            String shash = local.localPublicKeyHash;
            keyInfos.put(shash, local);
            currentKeyHash = shash;
        }
    }

    private static volatile APIKeyholder instance;

    public static APIKeyholder getInstance() {
        if (instance == null) {
            // Double-checked locking; the volatile field lets threads that skip the synchronized
            // block still see a fully built holder.
            synchronized (APIKeyholder.class) {
                if (instance == null)
                    instance = new APIKeyholder();
            }
        }

        return instance;
    }

    public APIKeyInfo getCurrentKeyInfo() {
        if (StringUtils.isEmpty(currentKeyHash)) {
            return null;
        }
        return keyInfos.get(currentKeyHash);
    }

    public void saveKeyInfo(APIKeyInfo info) {
        saveKeyInfo(info, true);
    }

    public void saveKeyInfo(APIKeyInfo info, boolean isSaveLocal) {
        if (info == null || StringUtils.isEmpty(info.localPublicKey)) {
            return;
        }
        // The hash is always recomputed from the public key, overwriting any value the caller set,
        // and the saved record becomes current.
        info.localPublicKeyHash = getLHash(info.localPublicKey);
        keyInfos.put(info.localPublicKeyHash, info);
        currentKeyHash = info.localPublicKeyHash;
        if (isSaveLocal)
            saveLocal(info);
    }

    //清空key
    public void clear() {
        keyInfos.clear();
        su.clear();
        (APIEncConfigs.USER_DEBUG ? new File("enc.config") : new File(EncManager.sContext.getFilesDir(), ".ck_os")).delete();
        APIExchangeHelper.resetHistorySet();
        // The next getInstance builds a fresh holder, which reloads from the storage just cleared
        // and so starts without a key.
        instance = null;
    }

    /**
     * Static, so the id outlives clear(), which only replaces the holder instance.
     */
    private static String mapId;

    public void saveLocal(APIKeyInfo info) {
        if (info == null)
            return;
        try {
            JSONObject json = new JSONObject();
            json.put("_h", info.localPublicKeyHash);
            json.put("_p", info.localPublicKey);
            json.put("_s", info.shareSecret);
            json.put("_sv", info.serverPublicKeyVersion);
            json.put("_hc", info.hasChangeKey);
            // JSON is Base64-encoded, then AES-encrypted with getKey, then written as bytes;
            // getLocal reverses these steps in the opposite order.
            String encode = Base64.encode(json.toString().getBytes());
            AES aes = AES.getInstance();
            String realResult = aes.encrypt(encode, getKey());
            File f = null;
            if (!APIEncConfigs.USER_DEBUG) {
                f = new File(EncManager.sContext.getFilesDir(), ".ck_os");
            } else {
                f = new File("enc.config");
            }
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(realResult.getBytes());
                fos.flush();
            }
        } catch (Throwable e) {
            // Any JSON, encryption or I/O failure is only logged, and the record stays unsaved.
            MDLog.printErrStackTrace("momoenc", e, null);
        }
    }
    private String getKey() {
        // Built as first part, second part, then first part again; save and load must run with the
        // same debug setting to derive the same key.
        return getKey1() + getKey2() + getKey1();
    }
    private String getKey1() {
        String key = APIEncConfigs.USER_DEBUG ? "aaa" : Codec.hfdwefher();
        // Keeps the characters at indexes 2 to 5 when the value is longer than six, so "abcdefg"
        // gives "cdef"; the three-character debug value gives "_".
        if (!TextUtils.isEmpty(key) && key.length() > 6) {
            return key.substring(2, 6);
        } else {
            return "_";
        }
    }
    private String getKey2() {
        return APIEncConfigs.USER_DEBUG ? "bbb" : Codec.getAESKey("gpuj");
    }

    /**
     * Same derivation as APIKeyGenerator.getLHash, so hashes from both classes match.
     */
    private String getLHash(String l_publicKey) {
        if (StringUtils.isEmpty(l_publicKey)) {
            return "";
        }
        return StringUtils.md5(l_publicKey).substring(0, 8);
    }

    public APIKeyInfo getLocal() {
        try {
            File f = null;
            if (!APIEncConfigs.USER_DEBUG) {
                f = new File(EncManager.sContext.getFilesDir(), ".ck_os");
            } else {
                f = new File("enc.config");
            }
            if (f.exists()) {
                String encrypedString;
                try (FileInputStream fis = new FileInputStream(f)) {
                    encrypedString = IOUtils.toString(fis);
                }
                String realString = AES.getInstance().decrypt(encrypedString, getKey());
                byte[] base64Decode = Base64.decode(realString.getBytes());
                JSONObject jobj = new JSONObject(new String(base64Decode));
                APIKeyInfo info = new APIKeyInfo();
                info.localPublicKeyHash = jobj.getString("_h");
                info.localPublicKey = jobj.getString("_p");
                info.shareSecret = jobj.getString("_s");
                info.serverPublicKeyVersion = jobj.getInt("_sv");
                info.hasChangeKey = jobj.getBoolean("_hc");
                // Records saved with hasChangeKey false are treated as absent.
                if (!TextUtils.isEmpty(info.localPublicKeyHash) && !TextUtils.isEmpty(info.localPublicKey) && info.hasChangeKey) {
                    APIKeyGenerator generator = new APIKeyGenerator();
                    // aesKey and LuaVersion are not stored in the file, so they are rebuilt on
                    // every load.
                    info.aesKey = generator.getAesKey(info.shareSecret);
                    info.LuaVersion = LuaApiUtil.getScriptVersion();
                    return info;
                }
            }
        } catch (Throwable e) {
            MDLog.printErrStackTrace("momoenc", e, null);
        }

        return null;
    }

    public static class APIKeyInfo {

        public String shareSecret;
        public String localPublicKey;
        public String localPublicKeyHash;
        public int LuaVersion = LuaApiUtil.LUA_VERSION_DEFAULT;
        public int serverPublicKeyVersion = 1;
        public String aesKey;
        public boolean hasChangeKey = false;

    }

    public void setToken(String key, String sessionId) {
        fallbackMap.put(key, sessionId);
        // An empty session id deletes the stored preference while the memory cache keeps the empty
        // value.
        if (!TextUtils.isEmpty(sessionId))
            su.putValue(key, sessionId);
        else
            su.remove(key);
    }

    public String getToken(String key) {
        String token = null;
        if (fallbackMap.containsKey(key)) {
            token = fallbackMap.get(key);
        } else {
            // A missing preference is cached as an empty string, so later calls return it without
            // touching storage.
            token = su.get(key, "");
            fallbackMap.put(key, token);
        }
        MDLog.d("momoenc", "getToken %s", key);
        return token;
    }

    public String getMapId() {
        return mapId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getCodeVerson() {
        return codeVerson;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setCodeVerson(String codeVerson) {
        this.codeVerson = codeVerson;
    }

    public void generateMapId() {
        // For a clock whose last six digits are 042317, id is 42317 and is raised to 142317, so it
        // always has six digits. xid ranges from 1000 to 9999, giving ten digits such as
        // 1423175821.
        long id = System.currentTimeMillis() % 1000000;
        if (id < 100000) {
            id += 100000;
        }

        int xid = (int) (Math.random() * 9000d) + 1000;
        mapId = id + "" + xid;
    }

    public void generateMapIdIfNotExists() {
        if (StringUtils.isEmpty(mapId)) {
            generateMapId();
        }
    }
}
