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
public final class LiveStream extends MessageNano {
    public int dataType;
    public int unknownParam1;
    public long unknownParam2;
    public String message;
    public byte[] data;

    public LiveStream() {
        clear();
    }

    public LiveStream clear() {
        dataType = 0;
        unknownParam1 = 0;
        unknownParam2 = 0L;
        message = "";
        data = WireFormatNano.EMPTY_BYTES;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (dataType != 0) {
            output.writeInt32(1, dataType);
        }
        if (unknownParam1 != 0) {
            output.writeInt32(2, unknownParam1);
        }
        if (unknownParam2 != 0L) {
            output.writeInt64(3, unknownParam2);
        }
        if (!message.equals("")) {
            output.writeString(4, message);
        }
        if (data.length > 0) {
            output.writeBytes(5, data);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (dataType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, dataType);
        }
        if (unknownParam1 != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, unknownParam1);
        }
        if (unknownParam2 != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, unknownParam2);
        }
        if (!message.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, message);
        }
        if (data.length > 0) {
            size += CodedOutputByteBufferNano.computeBytesSize(5, data);
        }
        return size;
    }

    @Override
    public LiveStream mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    dataType = input.readInt32();
                    break;
                case 16:
                    unknownParam1 = input.readInt32();
                    break;
                case 24:
                    unknownParam2 = input.readInt64();
                    break;
                case 34:
                    message = input.readString();
                    break;
                case 42:
                    data = input.readBytes();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public static LiveStream parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LiveStream(), data);
    }
}
