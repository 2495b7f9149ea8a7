package com.talvetra.mdp.netlib.exception;

/**
 * The server demands an app update (code 1217).
 */
public class AppUpdateException extends HttpBaseException {
    public AppUpdateException(String errMsg, int code, String httpResult) {
        super(errMsg, code, httpResult);
    }
}
