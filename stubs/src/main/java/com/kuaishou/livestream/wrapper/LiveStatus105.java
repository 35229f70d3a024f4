package com.kuaishou.livestream.wrapper;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

/**
 * Stand-in for Kuaishou's status message 105 (not published); its fields are LiveStatus's.
 */
public final class LiveStatus105 extends LiveStatus {

    public static LiveStatus105 mergeFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LiveStatus105(), data);
    }
}
