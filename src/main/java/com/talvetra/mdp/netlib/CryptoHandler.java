package com.talvetra.mdp.netlib;

/**
 * Implementers must provide only enCrypto, deCrypto and getAesKey. The key-exchange defaults
 * return an empty string or false.
 */
public interface CryptoHandler {
    /**
     * 对字符串进行加密
     *
     * @param value 需要加密的字符串
     * @return 加密后的字符串
     */
    String enCrypto(String value);

    /**
     * 对字符串进行解密
     *
     * @param value 需要解密的字符串
     * @return 解密后的字符串
     */
    String deCrypto(String value);

    /**
     * 初始化加密模块生成公钥给服务端
     */
    default String getInitCryptoData(String json) {
        return "";
    }

    /**
     * 初始化加密模块临时密钥存储
     */
    default boolean saveShareSecretKey(String shareSecretKey, String key) {
        return false;
    }

    /**
     * 初始化加密模块生成的临时密钥
     */
    default String getInitDecryptData(String value) {
        return "";
    }

    String getAesKey();

}
