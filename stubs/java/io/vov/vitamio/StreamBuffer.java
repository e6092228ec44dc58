package io.vov.vitamio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Part of the Vitamio stand-in: the read-ahead buffer between the thread that downloads a network
 * stream and the thread that decodes it. The downloader blocks while the buffer holds its limit;
 * the decoder, finding it empty, waits until it holds {@code refill} bytes again (or the download
 * ended) and tells the player that buffering started and ended.
 */
final class StreamBuffer {

    interface Listener {
        void onBufferingStart();

        void onBufferingProgress(int percent);

        void onBufferingEnd();
    }

    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private final int refill;
    private final Listener listener;
    private int headOffset;
    private long size;
    private long limit;
    private boolean ended;
    private boolean closed;
    private IOException error;

    StreamBuffer(long limit, int refill, Listener listener) {
        this.limit = Math.max(limit, refill);
        this.refill = refill;
        this.listener = listener;
    }

    synchronized void setLimit(long limit) {
        this.limit = Math.max(limit, refill);
        notifyAll();
    }

    /** Called by the downloader; returns false once the buffer was closed. */
    synchronized boolean put(byte[] data, int length) throws InterruptedException {
        while (size >= limit && !closed) {
            wait();
        }
        if (closed) {
            return false;
        }
        chunks.add(Arrays.copyOf(data, length));
        size += length;
        notifyAll();
        return true;
    }

    /** Called by the downloader when the stream ended, with the error that ended it or null. */
    synchronized void end(IOException cause) {
        ended = true;
        error = cause;
        notifyAll();
    }

    /** Wakes and stops both sides. */
    synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Waits until the buffer holds {@code refill} bytes or the download ended, telling the progress. */
    synchronized void prefill() throws InterruptedIOException {
        try {
            while (size < refill && !ended && !closed) {
                listener.onBufferingProgress((int) (size * 100 / refill));
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("stream closed");
        }
        listener.onBufferingProgress(100);
    }

    private synchronized int read(byte[] dst, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        try {
            if (size == 0 && !ended && !closed) {
                listener.onBufferingStart();
                while (size < refill && !ended && !closed) {
                    wait();
                    listener.onBufferingProgress((int) (size * 100 / refill));
                }
                listener.onBufferingEnd();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("stream closed");
        }
        if (closed) {
            throw new InterruptedIOException("stream closed");
        }
        if (size == 0) {
            if (error != null) {
                throw error;
            }
            return -1;
        }
        int n = 0;
        while (n < len && !chunks.isEmpty()) {
            byte[] head = chunks.peek();
            int k = Math.min(len - n, head.length - headOffset);
            System.arraycopy(head, headOffset, dst, off + n, k);
            n += k;
            headOffset += k;
            if (headOffset == head.length) {
                chunks.remove();
                headOffset = 0;
            }
        }
        size -= n;
        notifyAll();
        return n;
    }

    InputStream inputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = StreamBuffer.this.read(one, 0, 1);
                return n <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return StreamBuffer.this.read(b, off, len);
            }

            @Override
            public void close() {
                StreamBuffer.this.close();
            }
        };
    }
}
