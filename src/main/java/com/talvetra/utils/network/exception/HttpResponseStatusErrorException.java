package com.talvetra.utils.network.exception;

/**
 * A reply whose HTTP status is not 2xx; the status is the error code.
 */
public class HttpResponseStatusErrorException extends HttpBaseException {

    public HttpResponseStatusErrorException(int code) {
        super("http status " + code, code);
    }
}
