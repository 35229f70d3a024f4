/*
 * A small key-value store for bytes and UTF-8 strings, keeping each key's value in its own file
 * inside one directory. The constructor creates or checks the directory, and on first use creates
 * a marker file and runs an append-and-truncate check on it. save streams bytes into a key's file,
 * overwriting or appending. fill streams a key's file into a caller's stream. Static helpers copy
 * streams with an offset and a limit, close quietly and truncate files.
 */
package com.lanvitor.android.sdk.dataupload.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Random;

import unnamed.ByteArrayBuffer;

public final class FilePreference {

    public static final Charset CHARSET = Charset.forName("UTF-8");

    public final File directory;
    public final String prefix;

    /**
     * Throws IllegalArgumentException if the path exists but is not a directory, and
     * RuntimeException if the directory or the marker file cannot be created.
     */
    public FilePreference(File directory) {
        final boolean exists = directory.exists();
        if (exists) {
            if (directory.isFile())
                throw new IllegalArgumentException();
            if (!directory.isDirectory())
                throw new IllegalArgumentException();
        } else {
            if (!directory.mkdirs())
                throw new RuntimeException(new IOException());
        }
        final File probe = new File(directory, "FilePreference.dir");
        if (!probe.exists()) {
            try {
                probe.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Runs only when the marker was just created, so later instances on the same directory
            // skip the check.
            probeAppend(probe);
        }
        this.directory = directory;
        this.prefix = "fr_";
    }

    /**
     * Appends 33 random bytes and reads them back after skipping the old length, requiring the
     * stream to end right after them. It then restores the file: one that did not exist is
     * deleted, and an existing one is truncated to its old length. Any IO error or mismatch
     * returns false.
     */
    public static boolean probeAppend(File file) {
        // -1 marks a file that did not exist, and that later decides between deleting and
        // truncating.
        final long originalFileLength = file.exists() ? file.length() : -1L;
        final byte[] rndBytes = randomBytes(33);
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file, true));
            os.write(rndBytes);
            os.flush();
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(os);
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // skip the original content and read back the appended bytes
            final byte[] read = readBytes(is, Math.max(originalFileLength, 0L), rndBytes.length);
            if (read.length != rndBytes.length || !Arrays.equals(read, rndBytes))
                return false;
            // test end of stream
            if (is.read() != -1)
                return false;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(is);
        }
        return originalFileLength < 0L ? file.delete() : truncateFile(file, originalFileLength);
    }

    public boolean contains(String key) {
        final File file = fileFor(key);
        return file.exists();
    }

    public OutputStream fill(String key, OutputStream os) {
        final File file = fileFor(key);
        // A missing file gives -1 and an empty file gives 0; both return os unchanged and
        // unwrapped.
        final int fileLength = (int) (file.exists() ? file.length() : -1);
        if (fileLength <= 0)
            return os;
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            // The returned stream may be a new BufferedOutputStream around os rather than os
            // itself.
            os = (os instanceof BufferedOutputStream) ? os : new BufferedOutputStream(os);
            copyStream(is, os, 0, Integer.MAX_VALUE);
            os.flush();
        } catch (IOException e) {
            // return whatever has been copied so far
        } finally {
            closeQuietly(is);
        }
        return os;
    }

    public byte[] getAsByteArray(String key) {
        final File file = fileFor(key);
        // The size comes from the file length, which is 0 for a missing file; in that case fill
        // writes nothing.
        final ByteArrayBuffer buf = new ByteArrayBuffer((int) file.length());
        fill(key, buf);
        return buf.toByteArray();
    }

    public String getAsString(String key) {
        return getAsString(key, CHARSET);
    }

    public boolean putByteArray(String key, byte[] value) {
        final ByteArrayInputStream is = new ByteArrayInputStream(value);
        return save(key, is, false);
    }

    public boolean putString(String key, String value) {
        // value must be non-null; it is encoded as UTF-8 and replaces any existing file for the
        // key.
        final ByteArrayInputStream is = new ByteArrayInputStream(value.getBytes(CHARSET));
        return save(key, is, false);
    }

    public boolean remove(String key) {
        final File file = fileFor(key);
        return file.delete();
    }

    public boolean save(String key, InputStream is, boolean append) {
        final File file = fileFor(key);
        OutputStream os = null;
        try {
            // With append false the file is replaced; with true the new bytes follow the old ones.
            os = new BufferedOutputStream(new FileOutputStream(file, append));
            copyStream(is, os, 0, Integer.MAX_VALUE);
            os.flush();
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(os);
        }
        return true;
    }

    public String getAsString(String key, Charset charset) {
        return new String(getAsByteArray(key), charset);
    }

    public static byte[] randomBytes(int count) {
        final byte[] bytes = new byte[count];
        new Random().nextBytes(bytes);
        return bytes;
    }

    public static byte[] readBytes(InputStream is, long toSkip, long toRead) throws IOException {
        final int avail = is.available();
        // When the stream reports nothing available, it starts with at most 4096 bytes; for
        // example, toRead 33 gives a 33-byte start.
        final int capacity = avail <= 0 ? (int) Math.min(4096, toRead) : avail;
        final ByteArrayBuffer buf = new ByteArrayBuffer(capacity);
        copyStream(is, buf, toSkip, toRead);
        return buf.toByteArray();
    }

    public static long copyStream(InputStream is, OutputStream os, long offset, long count) throws IOException {
        // Skipping stops if skip makes no progress, so a short stream leaves part of the offset
        // unused.
        if (offset > 0) {
            while (offset > 0) {
                final long skipped = is.skip(offset);
                if (skipped <= 0)
                    break;
                offset -= skipped;
            }
        }
        long bytesTransferred = 0L;
        byte[] buf = new byte[4096];
        int sz;
        // Each read asks for at most the remaining count, capped at the 4096-byte buffer. For
        // example, count 33 reads no more than 33 bytes, while Integer.MAX_VALUE copies until the
        // end of the stream.
        while (count - bytesTransferred > 0 &&
                -1 != (sz = is.read(buf, 0, (int) Math.min(4096, count - bytesTransferred)))) {
            os.write(buf, 0, sz);
            bytesTransferred += sz;
        }
        os.flush();
        return bytesTransferred;
    }

    public static boolean truncateFile(File file, long newLength) {
        try {
            // Append mode keeps the existing contents, so only the channel truncate shortens the
            // file.
            final FileOutputStream fos = new FileOutputStream(file, true);
            final FileChannel channel = fos.getChannel();
            channel.truncate(newLength);
            channel.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static void closeQuietly(Closeable target) {
        if (target != null) {
            try {
                target.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public final File fileFor(String key) {
        // For example, key foo maps to the file fr_foo in the store directory.
        return new File(directory, prefix + key);
    }
}
