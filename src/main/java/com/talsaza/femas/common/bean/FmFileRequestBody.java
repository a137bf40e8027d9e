/*
 * Passes the wrapped body's type, length and bytes through unchanged, routing the bytes via a
 * counting sink that reports the running total to the listener.
 */
package com.talsaza.femas.common.bean;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装请求体，写出时统计已写字节数，回调上传进度
 */
public class FmFileRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long progress, long total);
    }

    private final RequestBody body;
    private final ProgressListener listener;

    public FmFileRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Total is -1 when the wrapped body's length is unknown, and the listener then receives -1
        // as total.
        long total = contentLength();
        // A fresh counter is made on each writeTo call, so a repeated write restarts from zero.
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // Chunks of 8192, 8192 and 100 bytes report 8192, 16384 and 16484.
                listener.onProgress(written, total);
            }
        });
        body.writeTo(counting);
        // Flush pushes the last buffered bytes through the counter; counting is not closed because
        // that would close sink too.
        counting.flush();
    }
}
