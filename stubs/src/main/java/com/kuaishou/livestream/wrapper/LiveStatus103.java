package com.kuaishou.livestream.wrapper;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

/**
 * Stand-in for Kuaishou's status message 103 (not published); its fields are LiveStatus's.
 */
public final class LiveStatus103 extends LiveStatus {

    public static LiveStatus103 mergeFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LiveStatus103(), data);
    }
}
