package com.talvetra.momoenc.exception;

/**
 * The reply could not be decrypted or verified with the current key.
 */
public class AesDecodeFaildException extends Exception {
}
