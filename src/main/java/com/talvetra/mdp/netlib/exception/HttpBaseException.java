/*
 * IOException that carries a numeric error code, a display message and the raw response text. The
 * shorter constructors fill in code -1 and a fixed default display message. The three-argument
 * constructor stores the caller's values as given.
 */
package com.talvetra.mdp.netlib.exception;

import java.io.IOException;

public class HttpBaseException extends IOException {
    public int errorCode;
    public String errorMsg;
    public String httpResultString;

    public HttpBaseException(String message) {
        super(message);
        this.errorCode = -1;
        this.errorMsg = "当前网络异常";
    }

    public HttpBaseException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = -1;
        this.errorMsg = "当前网络异常";
    }

    /**
     * The code is taken from the caller, but errorMsg stays the fixed default rather than the
     * given message.
     */
    public HttpBaseException(String message, int code) {
        super(message);
        this.errorMsg = "当前网络异常";
        this.errorCode = code;
    }

    /**
     * Only this constructor sets httpResultString; the others leave it null.
     */
    public HttpBaseException(String errMsg, int code, String httpResult) {
        super(errMsg);
        this.errorMsg = errMsg;
        this.errorCode = code;
        this.httpResultString = httpResult;
    }
}
