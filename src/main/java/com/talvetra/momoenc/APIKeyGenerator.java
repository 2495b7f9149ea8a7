/*
 * Builds one client key pair against the server public key. init fills a 24-byte shared secret and
 * a client public key through the native coder, then stores both Base64-encoded with the server
 * key version used. getLHash takes the first 8 characters of the public key's MD5 string, which is
 * the identity the exchange helper and key holder track. getAesKey turns a Base64 secret into the
 * AES key through LuaApiUtil.
 */
package com.talvetra.momoenc;

import com.galravan.mdlog.MDLog;
import com.talvetra.mmutil.Base64;
import com.talvetra.mmutil.StringUtils;
import com.talvetra.momo.util.jni.Coded;
import com.talvetra.momoenc.util.LuaApiUtil;

public class APIKeyGenerator {
    private static final int SHARED_SECRET_LENGTH = 24;

    private String l_publicKey = null; //客户端公钥
    private String sharedSecret; //共享密钥
    private int serverPublicKeyVersion; //生成共享密钥的公钥版本

    public void init() {
        serverPublicKeyVersion = LuaApiUtil.getServerPkVersion();
        byte[] secretBytes = new byte[SHARED_SECRET_LENGTH];
        // The buffer size comes from the coder itself, so it matches the length of the public key
        // it writes.
        byte[] publicKeyBytes = new byte[Coded.getInstance().computeOutputLength(0, 6)];
        byte[] serverPK = LuaApiUtil.getServerPk();
        //生成客户端公钥及共享密钥
        Coded.getInstance().clientSecretGen(secretBytes, serverPK, serverPK.length, publicKeyBytes);
        try {
            sharedSecret = Base64.encode(secretBytes);
            l_publicKey = Base64.encode(publicKeyBytes);
        } catch (Exception e) {
            MDLog.printErrStackTrace("momoenc", e);
        }
    }

    public String getAesKey(String secret) {
        String aesKey = "";
        try {
            byte[] base64Bytes = Base64.decode(secret.getBytes());
            // An empty or undecodable secret leaves aesKey empty, so only a secret that decodes to
            // at least one byte reaches encrypt.
            if (base64Bytes != null && base64Bytes.length > 0) {
                String b64 = Base64.encode(base64Bytes);
                aesKey = LuaApiUtil.encrypt(b64);
                MDLog.d("momoenc", "@@@@@@@@@@@@ APIKeyGenerator getAesKey");
            }
        } catch (Exception e) {
            // an invalid secret yields an empty key
            aesKey = "";
        }
        return aesKey;
    }

    public String getLPublicKey() {
        return l_publicKey;
    }

    public int getServerPublicKeyVersion() {
        return serverPublicKeyVersion;
    }

    public String getLHash() {
        // Before init, or if Base64 encoding failed, the hash is empty rather than an MD5 prefix.
        if (StringUtils.isEmpty(l_publicKey)) {
            return "";
        }
        return StringUtils.md5(l_publicKey).substring(0, 8);
    }

    public String getSharedSecret() {
        return sharedSecret;
    }
}
