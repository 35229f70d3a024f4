/*
 * A one-field protobuf-nano message: clientTimestamp goes out as int64 field 1 only when non-zero,
 * and parseFrom merges the bytes into a fresh instance.
 */
package com.kuaishou.livestream.wrapper;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Stand-in for Kuaishou's live-stream protocol message (not published): a protobuf-nano message
 * with the fields the client sets and reads; the field numbers are this project's own.
 */
public final class LivePing extends MessageNano {
    public long clientTimestamp;

    public LivePing() {
        clear();
    }

    public LivePing clear() {
        clientTimestamp = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (clientTimestamp != 0L) {
            output.writeInt64(1, clientTimestamp);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (clientTimestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, clientTimestamp);
        }
        return size;
    }

    @Override
    public LivePing mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    clientTimestamp = input.readInt64();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static LivePing getDefault() {
        return new LivePing();
    }

    public static LivePing parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LivePing(), data);
    }
}
