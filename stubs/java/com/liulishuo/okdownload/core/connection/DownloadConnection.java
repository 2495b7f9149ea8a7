/*
 * Stand-in for OkDownload's connection contract (the maker's OkDownload fork cannot be had): what the
 * download engine in this folder asks of a connection. The app supplies the factory
 * (OkDownload.Builder.connectionFactory); its connection hands the transfer to OkHttp.
 */
package com.liulishuo.okdownload.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface DownloadConnection {

    void addHeader(String name, String value);

    /** Sends the request and returns once the reply's status and headers have arrived. */
    Connected execute() throws IOException;

    /** Ends the exchange; from another thread it aborts a transfer in progress. */
    void release();

    interface Connected {
        int getResponseCode() throws IOException;

        InputStream getInputStream() throws IOException;

        Map<String, List<String>> getResponseHeaderFields();

        String getResponseHeaderField(String name);

        /** The protocol the reply came over, e.g. "http/1.1". */
        String getProtocol();
    }

    interface Factory {
        DownloadConnection create(String url) throws IOException;
    }
}
