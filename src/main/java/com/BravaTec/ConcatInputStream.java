/*
 * Joins queued streams into one, read in the order they were added. A reader blocks in current()
 * until a stream is queued or lastInputStreamAdded marks the end, and next() closes each stream
 * once it is used up. The queue and the flag are guarded by this object's monitor, while the
 * underlying read runs outside it.
 */
package com.BravaTec;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Reads the streams added to it one after the other. A reader waits for more
 * streams until lastInputStreamAdded is called.
 */
public class ConcatInputStream extends InputStream {
    private final LinkedList<InputStream> streams = new LinkedList<InputStream>();
    private boolean last = false;

    public synchronized void addInputStream(InputStream in) {
        streams.add(in);
        notifyAll();
    }

    public synchronized void lastInputStreamAdded() {
        last = true;
        notifyAll();
    }

    // The stream to read now, null at the end
    private synchronized InputStream current() throws IOException {
        try {
            // An empty list with last set is the end, so peek then gives null.
            while (streams.isEmpty() && !last)
                wait();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return streams.peek();
    }

    private synchronized void next() throws IOException {
        streams.remove().close();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking maps byte 0xFF to 255, so only the end of data yields -1.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        for (InputStream in; (in = current()) != null; next()) {
            int n = in.read(b, off, len);
            // A stream answering -1 (or 0) is closed and the next one is tried; a len of 0 returns
            // 0 at once.
            if (n > 0 || len == 0)
                return n;
        }
        return -1;
    }

    @Override
    public synchronized void close() throws IOException {
        while (!streams.isEmpty())
            next();
        last = true;
    }
}
