package com.talvetra.momo.util.jni;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API protocol's crypto: key agreement (ECDH on P-256), AES (AES-256-GCM, so a changed reply fails to decode),
 * signing (HMAC-SHA256) and the check of the server's signed config (SHA256withECDSA).
 * The server public key is not held here: it comes from the setting {@link #SERVER_PK}
 * (Base64 of the X.509 encoding of the key-exchange server's P-256 public key).
 */
public class Coded {
    public static final String SERVER_PK = "momoenc.serverPublicKey";

    private static final int MODE_ENCODE = 1;
    private static final int MODE_DECODE = 2;
    private static final int MODE_CLIENT_PK = 6;
    /** Length of the X.509 encoding of a P-256 public key. */
    private static final int CLIENT_PK_LENGTH = 91;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;

    private static final Coded instance = new Coded();
    private final SecureRandom random = new SecureRandom();

    public static Coded getInstance() {
        return instance;
    }

    public int computeOutputLength(int inputLen, int mode) {
        switch (mode) {
            case MODE_ENCODE:
                return inputLen + IV_LENGTH + TAG_LENGTH;
            case MODE_DECODE:
                return Math.max(inputLen - IV_LENGTH - TAG_LENGTH, 0);
            case MODE_CLIENT_PK:
                return CLIENT_PK_LENGTH;
            default:
                return 0;
        }
    }

    /**
     * Makes a client key pair on the server key's curve, writes its public key to clientPubOut and the first
     * sharedOut.length bytes of SHA-256 of the ECDH secret to sharedOut. Returns 0.
     */
    public int clientSecretGen(byte[] sharedOut, byte[] serverPK, int serverPKLen, byte[] clientPubOut) {
        try {
            PublicKey server = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Arrays.copyOf(serverPK, serverPKLen)));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            KeyPair client = generator.generateKeyPair();
            byte[] pub = client.getPublic().getEncoded();
            if (pub.length != clientPubOut.length) {
                throw new IllegalArgumentException("client key length " + pub.length);
            }
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(client.getPrivate());
            agreement.doPhase(server, true);
            byte[] secret = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            System.arraycopy(secret, 0, sharedOut, 0, sharedOut.length);
            System.arraycopy(pub, 0, clientPubOut, 0, pub.length);
            return 0;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("key agreement", e);
        }
    }

    /** out = IV ‖ AES-GCM(in); returns the bytes written. */
    public int aesEncode(byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key, keyLen), new GCMParameterSpec(TAG_LENGTH * 8, iv));
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            return IV_LENGTH + cipher.doFinal(in, 0, inLen, out, IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("aes encode", e);
        }
    }

    /** Undoes {@link #aesEncode}; a changed input fails. Returns the bytes written. */
    public int aesDecode(byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key, keyLen), new GCMParameterSpec(TAG_LENGTH * 8, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, inLen - IV_LENGTH);
            System.arraycopy(plain, 0, out, 0, plain.length);
            return plain.length;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("aes decode", e);
        }
    }

    /** Lower-case hex HMAC-SHA256 of data under key. */
    public String sign(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data)) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("sign", e);
        }
    }

    /** Checks signKey (Base64 SHA256withECDSA signature of plain) against the server key of version kv. */
    public boolean verifySignToken(String plain, String signKey, int kv) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(getServerPK(kv, 1))));
            signature.update(plain.getBytes("UTF-8"));
            return signature.verify(Base64.decode(signKey, Base64.NO_WRAP));
        } catch (Exception e) {
            return false;
        }
    }

    /** The key-exchange server's public key (X.509) from the setting {@link #SERVER_PK}. */
    public byte[] getServerPK(int serverKeyVersion, int luaVersion) {
        String pk = System.getProperty(SERVER_PK);
        if (pk == null || pk.isEmpty()) {
            throw new IllegalStateException(SERVER_PK + " is not set");
        }
        return Base64.decode(pk, Base64.NO_WRAP);
    }

    private static SecretKeySpec aesKey(byte[] key, int keyLen) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key, 0, keyLen);
        return new SecretKeySpec(digest.digest(), "AES");
    }
}
