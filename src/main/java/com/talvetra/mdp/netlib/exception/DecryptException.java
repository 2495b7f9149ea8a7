package com.talvetra.mdp.netlib.exception;

import java.io.IOException;

/**
 * A reply the crypto handler could not decrypt; thrown from interceptors, so it is an IOException.
 */
public class DecryptException extends IOException {
    public DecryptException(String message) {
        super(message);
    }
}
