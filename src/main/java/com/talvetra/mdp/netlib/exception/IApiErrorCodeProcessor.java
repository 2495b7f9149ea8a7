package com.talvetra.mdp.netlib.exception;

import java.io.IOException;

/**
 * App-level hook that sees the ec/em of every parsed reply and its raw text. Throwing (e.g. an
 * HttpBaseException) fails the call with that error.
 */
public interface IApiErrorCodeProcessor {
    void processor(int ec, String em, String rawResponse) throws IOException;
}
