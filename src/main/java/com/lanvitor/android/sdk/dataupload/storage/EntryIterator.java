/*
 * Splits an input stream into byte entries at each delimiter and serves them through a single-use
 * Iterable and Iterator. It reads one entry ahead: the constructor and each next call fill entry
 * through readNext, so hasNext only checks that buffered entry. The stream is closed once its end
 * is reached. dumpLeftTo instead copies the buffered entry and all unread bytes to another stream.
 */
package com.lanvitor.android.sdk.dataupload.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public final class EntryIterator implements Iterable<byte[]>, Iterator<byte[]>, Closeable {
    public byte[] entry;
    public int entryCount;
    public InputStream source;
    public final byte delimiter;

    public EntryIterator(InputStream source, byte delimiter) {
        this.source = (source instanceof BufferedInputStream) ? source : new BufferedInputStream(source);
        this.delimiter = delimiter;
        readNext();
    }

    public final void readNext() {
        final InputStream source = this.source;
        if (source == null) {
            entry = null;
            return;
        }
        final byte[] entry = this.entry;
        // The previous entry's length sets the starting buffer size, and the first entry starts at
        // 32 bytes.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(entry == null ? 32 : entry.length);
        int b = -2;
        try {
            while (true) {
                b = source.read();
                if (-1 == b || b == delimiter)
                    break;
                bos.write(b);
            }
            // A null entry marks the end of iteration, so entryCount counts only entries actually
            // produced.
            this.entry = bos.size() == 0 ? null : bos.toByteArray();
            if (this.entry != null)
                entryCount++;
            if (b == -1)
                close();
        } catch (IOException e) {
            this.entry = null;
        }
    }

    @Override
    public void close() throws IOException {
        if (source != null) {
            source.close();
            source = null;
        }
    }

    public int currentEntryNumber() {
        // Subtracts the read-ahead entry when one is buffered; for example, right after the
        // constructor reads the first entry, entryCount is 1 and this returns 0.
        return entryCount - (entry == null ? 0 : 1);
    }

    public long dumpLeftTo(OutputStream out) throws IOException {
        long bytesTransferred = 0L;
        final byte[] entry = this.entry;
        if (entry != null) {
            out.write(entry);
            // readNext consumed this entry's delimiter, so it is written back to keep the output
            // in the original delimited form.
            out.write(delimiter & 0xFF);
            bytesTransferred += entry.length + 1;
            this.entry = null;
        }
        final InputStream source = this.source;
        if (source == null)
            return bytesTransferred;
        int sz;
        byte[] buf = new byte[4096];
        while (-1 != (sz = source.read(buf))) {
            out.write(buf, 0, sz);
            bytesTransferred += sz;
        }
        out.flush();
        close();
        return bytesTransferred;
    }

    @Override
    public boolean hasNext() {
        return entry != null;
    }

    @Override
    public byte[] next() {
        // Returns the buffered entry, then the finally block reads ahead to the next one.
        try {
            return entry;
        } finally {
            readNext();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<byte[]> iterator() {
        return this;
    }
}
