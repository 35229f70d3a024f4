/*
 * In-memory byte sink that grows as it is written; a negative initial capacity is clamped to zero
 * instead of throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A growing in-memory byte buffer.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {
    public ByteArrayBuffer(int initialCapacity) {
        super(Math.max(initialCapacity, 0));
    }
}
