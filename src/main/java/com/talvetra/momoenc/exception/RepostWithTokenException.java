package com.talvetra.momoenc.exception;

/**
 * The server accepted the fallback ptoken: send the request again with it.
 */
public class RepostWithTokenException extends Exception {
}
