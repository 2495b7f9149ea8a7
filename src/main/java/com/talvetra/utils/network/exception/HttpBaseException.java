/*
 * Checked exception for HTTP failures that can carry a numeric error code and the raw response
 * text besides the message.
 */
package com.talvetra.utils.network.exception;

public class HttpBaseException extends Exception {

    /**
     * Stays -1 when a constructor without a code is used.
     */
    public int errorCode = -1;

    /**
     * Null unless the four-argument constructor sets it.
     */
    public String httpResultString;

    public HttpBaseException(String detailMessage) {
        super(detailMessage);
    }

    public HttpBaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpBaseException(String detailMessage, int code){
        super(detailMessage);
        this.errorCode = code;
    }

    public HttpBaseException(String detailMessage, int code, String httpResult){
        super(detailMessage);
        this.errorCode = code;
        this.httpResultString = httpResult;
    }
}
