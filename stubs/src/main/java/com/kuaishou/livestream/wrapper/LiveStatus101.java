package com.kuaishou.livestream.wrapper;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

/**
 * Stand-in for Kuaishou's status message 101 (not published); its fields are LiveStatus's.
 */
public final class LiveStatus101 extends LiveStatus {

    public static LiveStatus101 mergeFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new LiveStatus101(), data);
    }
}
