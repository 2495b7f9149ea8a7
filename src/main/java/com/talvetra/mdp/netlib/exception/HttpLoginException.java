package com.talvetra.mdp.netlib.exception;

/**
 * The session is invalid and the user must log in again (codes 1016, 1017, 400100).
 */
public class HttpLoginException extends HttpBaseException {
    public HttpLoginException(String errMsg, int code, String httpResult) {
        super(errMsg, code, httpResult);
    }
}
