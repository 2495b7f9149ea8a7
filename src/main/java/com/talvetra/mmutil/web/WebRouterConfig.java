/*
 * Holds the settings for opening a web page (title, address, a serializable payload, a request
 * code and a boolean flag), which are set through the nested builder and afterwards only read.
 */
package com.talvetra.mmutil.web;

import java.io.Serializable;

public class WebRouterConfig {
    private String title;
    private String url;
    private Serializable params;
    /**
     * Stays -1 unless the builder sets it; WebRouterUtils passes it as the request code when it
     * opens the page.
     */
    private int resultCode = -1;
    private boolean fromMk = false;

    public int getResultCode() {
        return resultCode;
    }

    public Serializable getParams() {
        return params;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFromMk() {
        return fromMk;
    }

    public static class Builder {
        private WebRouterConfig mWebRouterConfig;

        public Builder() {
            mWebRouterConfig = new WebRouterConfig();
        }

        public Builder title(String title) {
            mWebRouterConfig.title = title;
            return this;
        }

        public Builder url(String url) {
            mWebRouterConfig.url = url;
            return this;
        }

        public Builder params(Serializable params) {
            mWebRouterConfig.params = params;
            return this;
        }

        public Builder resultCode(int resultCode) {
            mWebRouterConfig.resultCode = resultCode;
            return this;
        }

        public Builder fromMk(boolean fromMk) {
            mWebRouterConfig.fromMk = fromMk;
            return this;
        }

        /**
         * Returns the same instance the builder has been writing to, not a copy, so setter calls
         * made after build still change the returned config.
         */
        public WebRouterConfig build() {
            return mWebRouterConfig;
        }
    }

}
