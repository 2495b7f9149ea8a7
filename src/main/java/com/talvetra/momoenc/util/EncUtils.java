/*
 * SHA-256 helpers. sha256 returns a lowercase hex digest of a string's default-charset bytes. The
 * hash256 overloads return the raw 32-byte digest, and printHexString formats bytes as uppercase
 * hex separated by spaces.
 */
package com.talvetra.momoenc.util;

import android.text.TextUtils;

import com.galravan.mdlog.MDLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import static com.talvetra.momoenc.config.HttpConfigs.TAG;

/**
 * 获得摘要
 */
public class EncUtils {

    /**
     * Null or empty input is returned unchanged, an unavailable algorithm gives "", and otherwise
     * the result is 64 hex characters.
     */
    public static String sha256(String k) {
        if (TextUtils.isEmpty(k)) {
            return k;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            MDLog.printErrStackTrace(TAG, e);
        }
        if (digest != null) {
            digest.update(k.getBytes());
            return getDigestStr(digest.digest());
        }
        return "";
    }

    /**
     * Single-digit values are zero-padded so every byte yields two characters, for example 0x05
     * becomes "05".
     */
    private static String getDigestStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int temp;
        for (int i = 0; i < data.length; i++) {
            temp = data[i] & 0xFF;
            String tempstr = Integer.toHexString(temp);
            if (tempstr.length() == 1) {
                sb.append("0");
            }
            sb.append(tempstr);
        }
        return sb.toString();
    }    

    /**
     * A null array gives "", and {0x0a, 0xff} gives "0A FF " with a trailing space.
     */
    public static String printHexString(String tag, byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder logBuilder = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            logBuilder.append(hex.toUpperCase()).append(" ");
        }
        return logBuilder.toString();
    }    

    /**
     * Null input or any failure returns null; AES uses this raw digest as its 32-byte key.
     */
    public static byte[] hash256(String secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret.getBytes());
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Byte-array version with the same null-on-failure rule.
     */
    public static byte[] hash256(byte[] secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    } 
   
}
