/*
 * Builds an off-heap array of address and length pairs, each pointing at the readable bytes of a
 * direct Netty buffer, for a native gather write. add appends entries and keeps a running byte
 * total. clear resets the array for reuse without freeing it. release frees the memory, after
 * which add always returns false. Entries point into the caller's buffers, so those buffers must
 * stay alive while the array is in use.
 */
package unnamed;

import io.netty.buffer.ByteBuf;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * An iovec array in native memory for a scatter/gather write: each entry is the address and length
 * of a direct buffer's readable bytes.
 */
public final class DatagramWriter {
    public static final int MAX_ENTRIES = 1024;
    private static final Unsafe UNSAFE = UnsafeAccess.UNSAFE;
    private static final int ADDRESS_SIZE = UNSAFE.addressSize();
    /**
     * Each entry holds a pointer and a length, each one machine word wide. On a 64-bit JVM that is
     * 16 bytes, so the block is 1024 × 16 = 16384 bytes.
     */
    private static final int ENTRY_SIZE = 2 * ADDRESS_SIZE;
    private static final long BUFFER_ADDRESS;

    static {
        try {
            // Offset of java.nio.Buffer's native address field, read from each direct NIO view to
            // get its memory pointer.
            BUFFER_ADDRESS = UnsafeAccess.fieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private long memoryAddress = UNSAFE.allocateMemory((long) MAX_ENTRIES * ENTRY_SIZE);
    private int count;
    private long size;

    public void clear() {
        count = 0;
        size = 0;
    }

    /**
     * @return false when the buffer is not in native memory or the array is full
     */
    public boolean add(ByteBuf buf) {
        // Heap buffers have no native address, and a buffer made of several NIO parts would need
        // several entries, so both are refused.
        if (count == MAX_ENTRIES || memoryAddress == 0 || !buf.isDirect() || buf.nioBufferCount() != 1) {
            return false;
        }
        int length = buf.readableBytes();
        ByteBuffer nio = buf.nioBuffer(buf.readerIndex(), length);
        long address = UNSAFE.getLong(nio, BUFFER_ADDRESS);
        long entry = memoryAddress(count);
        // The entry fields follow the pointer width; on a 32-bit JVM both the address and the
        // length are written as ints.
        if (ADDRESS_SIZE == 8) {
            UNSAFE.putLong(entry, address);
            UNSAFE.putLong(entry + ADDRESS_SIZE, length);
        } else {
            UNSAFE.putInt(entry, (int) address);
            UNSAFE.putInt(entry + ADDRESS_SIZE, length);
        }
        count++;
        // size is a long, so the sum of up to 1024 int lengths cannot overflow.
        size += length;
        return true;
    }

    /**
     * @return the address of the entry at this index
     */
    public long memoryAddress(int offset) {
        // No bounds check: callers pass an index from 0 to count minus one. Index 3 on a 64-bit
        // JVM is the base plus 48.
        return memoryAddress + (long) ENTRY_SIZE * offset;
    }

    public int count() {
        return count;
    }

    public long size() {
        return size;
    }

    public void release() {
        if (memoryAddress != 0) {
            UNSAFE.freeMemory(memoryAddress);
            memoryAddress = 0;
        }
    }
}
