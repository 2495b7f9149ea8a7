package com.talvetra.autotracker.android.sdk.helper;

import com.talvetra.momoenc.util.AES;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Body encryption of DefaultRequestBridger: a random AES key for the data, sent RSA-encrypted with
 * the tracker server's public key. That key is the server's and is not in this tree: it is read
 * from the system property "tracker.rsa.public_key" (Base64 of the X.509 key); without it
 * rsaEncode throws and the body is not built.
 */
public class ENCUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ENCUtils INSTANCE = new ENCUtils();

    public static ENCUtils getInstance() {
        return INSTANCE;
    }

    public static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static byte[] rsaEncode(byte[] data) throws Exception {
        String key = System.getProperty("tracker.rsa.public_key");
        if (key == null) {
            throw new IllegalStateException("tracker.rsa.public_key not set");
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(android.util.Base64.decode(key, android.util.Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    public String aesEncrypt(String plain, String key) throws Exception {
        return AES.getInstance().encrypt(plain, key);
    }
}
