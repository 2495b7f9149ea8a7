/*
 * Shared AES-CBC helper with PKCS7 padding and one fixed IV. Each call hashes the given key string
 * with SHA-256 into a 32-byte key, re-initialises the single Cipher and runs it. The String
 * methods add Base64 on the encrypted side. Static helpers convert between bytes and lowercase
 * hex.
 */
package com.talvetra.momoenc.util;

import com.talvetra.mmutil.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private IvParameterSpec ivspec;
    private Cipher cipher;
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static AES instance = null;

    private AES() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The IV is the bytes of this fixed 16-character string and is the same for every call.
        ivspec = new IvParameterSpec("GUgemWNhGTrh6kSM".getBytes());
        // One Cipher serves all methods, and each one calls init first, so the mode and key always
        // come from the current call.
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    }

    public static AES getInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (instance == null) {
            instance = new AES();
        }
        return instance;
    }

    /**
     * Returns Base64 ciphertext, or null on any failure, such as a null key, because hash256 then
     * returns null and SecretKeySpec rejects it.
     */
    public String encrypt(String data, String key) {
        try {
            SecretKeySpec keyspec = new SecretKeySpec(EncUtils.hash256(key), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            byte[] encrypted = cipher.doFinal(data.getBytes());
            return Base64.encode(encrypted);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns raw ciphertext without Base64, or null on failure.
     */
    public byte[] encryptBytes(byte[] data, String key) {
        try {
            SecretKeySpec keyspec = new SecretKeySpec(EncUtils.hash256(key), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            return cipher.doFinal(data);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects Base64 text. Null or empty input is rejected up front, and decode or padding errors
     * are rethrown instead of returning null. The plaintext is decoded with the platform default
     * charset.
     */
    public String decrypt(String text, String key) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            SecretKeySpec keyspec = new SecretKeySpec(EncUtils.hash256(key), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decrytpdata = cipher.doFinal(Base64.decode(text.getBytes()));
            return new String(decrytpdata);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Expects the ciphertext as Base64-encoded bytes, so output from encryptBytes must be Base64
     * encoded before it is passed here; returns null on any failure.
     */
    public byte[] decryptBytes(byte[] text, String key) {
        try {
            SecretKeySpec keyspec = new SecretKeySpec(EncUtils.hash256(key), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            return cipher.doFinal(Base64.decode(text));

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Each byte becomes two lowercase hex digits, zero-padded, for example {0x0A, 0xFF} gives
     * "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder sb = new StringBuilder();
        int v;
        for (int i = 0; i < bytes.length; i++) {
            v = bytes[i] & 0xFF;
            if (v < 16) {
                sb.append("0").append(Integer.toHexString(v));
            } else {
                sb.append(Integer.toHexString(v));
            }
        }
        return sb.toString();
    }

    /**
     * Null input or input shorter than two characters gives null. An odd trailing character is
     * ignored, so "abc" gives one byte, 0xab. Non-hex characters throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        if (hexString.length() < 2) {
            return null;
        }
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++) {
            String first = hexString.substring(i * 2, i * 2 + 2);
            result[i] = (byte) Integer.parseInt(first, 16);
        }
        return result;
    }
}
