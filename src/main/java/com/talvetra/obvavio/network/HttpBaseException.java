/*
 * A checked exception for a failed device-id request, assembled through a fluent Builder. Each
 * Builder setter returns the builder, so calls chain. build() folds the collected fields into one
 * message and keeps the cause. Only the error type is kept as its own field, readable through
 * getErrorType.
 */
package com.talvetra.obvavio.network;

/**
 * A failed device-id request: what failed (network, decryption, server answer, JSON) and the request's
 * state when it did.
 */
public class HttpBaseException extends Exception {

    public enum ErrorType {
        NETWORK, DECRYPTION, SERVER_ERROR, JSON_PARSE
    }

    private final ErrorType errorType;

    private HttpBaseException(Builder b) {
        // The message reads like "JSON_PARSE: bad body (url=u, status=200, tries=1, 42 ms,
        // response={...})". The response part is dropped when no raw response was set, while a
        // null message or url prints as "null".
        super(b.errorType + ": " + b.message + " (url=" + b.url + ", status=" + b.statusCode + ", tries="
                + b.retryCount + ", " + b.totalTime + " ms" + (b.rawResponse == null ? "" : ", response=" + b.rawResponse)
                + ")", b.cause);
        this.errorType = b.errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public static class Builder {
        /**
         * Defaults to NETWORK, so a builder that never sets a type reports a network failure.
         */
        private ErrorType errorType = ErrorType.NETWORK;
        private String message;
        private String url;
        private String requestParams;
        /**
         * Stays -1 when no HTTP status was set, as when the connection failed before any reply.
         */
        private int statusCode = -1;
        private int retryCount;
        private long totalTime;
        private Exception cause;
        private String rawResponse;

        public Builder errorType(ErrorType errorType) {
            this.errorType = errorType;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder requestParams(String requestParams) {
            this.requestParams = requestParams;
            return this;
        }

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder totalTime(long totalTime) {
            this.totalTime = totalTime;
            return this;
        }

        public Builder cause(Exception cause) {
            this.cause = cause;
            return this;
        }

        public Builder rawResponse(String rawResponse) {
            this.rawResponse = rawResponse;
            return this;
        }

        public HttpBaseException build() {
            return new HttpBaseException(this);
        }
    }
}
