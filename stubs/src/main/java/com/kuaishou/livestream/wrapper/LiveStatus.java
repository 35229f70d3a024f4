/*
 * An abstract base that gives subclasses code (field 1) and message (field 2). A code of 0 and an
 * empty message are never written, and parsing stops at tag 0.
 */
package com.kuaishou.livestream.wrapper;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Stand-in for Kuaishou's live-stream status messages (not published): 101, 103 and 105 carry the
 * same fields, a code and a message; the field numbers are this project's own.
 */
public abstract class LiveStatus extends MessageNano {
    public int code;
    public String message;

    protected LiveStatus() {
        clear();
    }

    public LiveStatus clear() {
        code = 0;
        message = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (code != 0) {
            output.writeInt32(1, code);
        }
        if (!message.equals("")) {
            output.writeString(2, message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (code != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, code);
        }
        if (!message.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, message);
        }
        return size;
    }

    @Override
    public LiveStatus mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    code = input.readInt32();
                    break;
                case 18:
                    message = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }
}
