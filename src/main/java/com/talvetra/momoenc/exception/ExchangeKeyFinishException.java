package com.talvetra.momoenc.exception;

/**
 * The server refused the key and it was exchanged again: send the request again.
 */
public class ExchangeKeyFinishException extends Exception {
}
