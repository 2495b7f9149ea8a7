package com.talvetra.momoenc.exception;

/**
 * The request body could not be encrypted with the current key.
 */
public class AesEncodeFaildException extends Exception {
}
