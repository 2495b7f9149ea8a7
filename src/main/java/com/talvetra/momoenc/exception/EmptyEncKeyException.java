package com.talvetra.momoenc.exception;

/**
 * No exchanged key yet: an exchange was started, send the request again.
 */
public class EmptyEncKeyException extends Exception {
}
