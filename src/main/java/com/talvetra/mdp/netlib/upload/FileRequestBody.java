/*
 * An upload body that reports progress. create gives back the delegate itself when there is no
 * listener; otherwise the wrapper takes its type and length from the delegate, and writeTo feeds
 * the delegate's bytes through a counting sink.
 */
package com.talvetra.mdp.netlib.upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports the bytes written so far to a LoadingListener.
 */
public class FileRequestBody extends RequestBody {

    private final RequestBody delegate;
    private final LoadingListener listener;

    private FileRequestBody(RequestBody delegate, LoadingListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    public static RequestBody create(RequestBody delegate, LoadingListener listener) {
        // Because of this check, listener is never null inside the wrapper.
        return listener == null ? delegate : new FileRequestBody(delegate, listener);
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The total is read once, before writing. It is whatever the delegate reports, which is -1
        // when the length is unknown.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The count goes up only after the write succeeds, so the listener sees running
                // totals. For example, a 20000-byte body ends with onProgress(20000, 20000).
                super.write(source, byteCount);
                written += byteCount;
                listener.onProgress(written, total);
            }
        });
        delegate.writeTo(counting);
        // The buffered sink holds the last bytes until it is flushed; without the flush they would
        // reach neither the sink nor the listener.
        counting.flush();
    }
}
