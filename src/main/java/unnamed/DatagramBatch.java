/*
 * Gathers flushed datagram packets from a channel's outbound buffer into a per-thread batch of
 * preallocated slots. Each slot holds a packet's content through its writer, plus the recipient in
 * the form a native send uses. collectFlushed empties the thread's batch and lets the buffer feed
 * messages to processMessage until one is refused; after that, the first count slots hold the
 * batch. Removing the thread-local value releases the writer of every slot.
 */
package unnamed;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelOutboundBuffer;
import io.netty.channel.epoll.Native;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.unix.NativeInetAddress;
import io.netty.util.concurrent.FastThreadLocal;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class DatagramBatch implements ChannelOutboundBuffer.MessageProcessor {
    /**
     * One batch per thread, created on the first get and reused afterwards, so a later
     * collectFlushed on the same thread overwrites what the earlier one gathered.
     */
    public static final FastThreadLocal<DatagramBatch> pool = new FastThreadLocal<DatagramBatch>() {
        @Override
        public void onRemoval(DatagramBatch batch) throws Exception {
            Slot[] slots = batch.slots;
            for (int i = 0; i < slots.length; i++) {
                slots[i].reset();
            }
        }

        @Override
        public DatagramBatch initialValue() throws Exception {
            return new DatagramBatch();
        }
    };

    /**
     * Sized by Native.UIO_MAX_IOV, so one batch never holds more than that many packets.
     */
    public final Slot[] slots = new Slot[Native.UIO_MAX_IOV];
    public int count;

    public DatagramBatch() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }
    }

    public Slot[] getSlots() {
        return slots;
    }

    /**
     * Returns false, which ends the buffer's walk, when every slot is taken or the slot write
     * fails. A packet with no readable bytes takes no slot but still returns true, so the walk
     * goes on past it.
     */
    public boolean addPacket(DatagramPacket msg) {
        if (count == slots.length) {
            return false;
        }

        ByteBuf data = msg.content();
        if (data.readableBytes() == 0) {
            return true;
        }

        if (!slots[count].write(data, msg.recipient())) {
            return false;
        }

        ++count;
        return true;
    }

    public int size() {
        return count;
    }

    /**
     * Any message that is not a DatagramPacket also ends the walk, even if slots remain.
     */
    @Override
    public boolean processMessage(Object msg) throws Exception {
        return msg instanceof DatagramPacket && addPacket((DatagramPacket) msg);
    }

    public static DatagramBatch collectFlushed(ChannelOutboundBuffer buffer) throws Exception {
        DatagramBatch batch = pool.get();
        // Resetting count is what makes the reused instance start empty; old slot fields stay
        // until overwritten.
        batch.count = 0;
        buffer.forEachFlushedMessage(batch);
        return batch;
    }

    public static final class Slot {
        public final void reset() {
            writer.release();
        }

        public final DatagramWriter writer = new DatagramWriter();
        /** Where the native send finds this packet: its iovec array, their count and the recipient. */
        public long memoryAddress;
        public int count;
        public byte[] address;
        public int scopeId;
        public int port;

        public final boolean write(ByteBuf data, InetSocketAddress recipient) {

            // Clears the writer so the slot starts from no data before the new content is added.
            writer.clear();

            if (!writer.add(data)) {
                return false;
            }

            memoryAddress = writer.memoryAddress(0);

            count = writer.count();

            InetAddress recipientAddress = recipient.getAddress();

            // IPv6 recipients keep their own bytes and scope id, while IPv4 ones are turned into
            // IPv4-mapped IPv6 bytes with scope id 0, so every slot carries an IPv6-form address.
            if (recipientAddress instanceof Inet6Address) {
                address = recipientAddress.getAddress();
                scopeId = ((Inet6Address) recipientAddress).getScopeId();
            } else {
                address = NativeInetAddress.ipv4MappedIpv6Address(recipientAddress.getAddress());
                scopeId = 0;
            }

            port = recipient.getPort();


            return true;
        }
    }
}
