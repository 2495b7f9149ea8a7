/*
 * Stand-in for OkDownload's entry point (the maker's OkDownload fork cannot be had): holds the app's
 * connection factory, through which every transfer goes, and the dispatcher.
 */
package com.liulishuo.okdownload;

import android.content.Context;

import com.liulishuo.okdownload.core.connection.DownloadConnection;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;

public class OkDownload {

    private static volatile OkDownload singleton;

    private final DownloadConnection.Factory connectionFactory;
    private final DownloadDispatcher downloadDispatcher = new DownloadDispatcher();

    OkDownload(DownloadConnection.Factory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Throws when no instance was set, unlike OkDownload, which builds a default instance on first
     * use.
     */
    public static OkDownload with() {
        OkDownload instance = singleton;
        if (instance == null) {
            throw new IllegalStateException("OkDownload is not set up: call setSingletonInstance first");
        }
        return instance;
    }

    public static void setSingletonInstance(OkDownload okDownload) {
        singleton = okDownload;
    }

    public DownloadDispatcher downloadDispatcher() {
        return downloadDispatcher;
    }

    DownloadConnection.Factory connectionFactory() {
        return connectionFactory;
    }

    public static class Builder {
        private DownloadConnection.Factory connectionFactory;

        public Builder(Context context) {
        }

        public Builder connectionFactory(DownloadConnection.Factory factory) {
            this.connectionFactory = factory;
            return this;
        }

        /**
         * A missing factory throws here; OkDownload falls back to its default connection.
         */
        public OkDownload build() {
            if (connectionFactory == null) {
                throw new IllegalStateException("a connection factory is required");
            }
            return new OkDownload(connectionFactory);
        }
    }
}
