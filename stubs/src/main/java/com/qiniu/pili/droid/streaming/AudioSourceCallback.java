package com.qiniu.pili.droid.streaming;

import java.nio.ByteBuffer;

/**
 * Stand-in for part of the Qiniu streaming SDK (not served by any registry; its native libraries
 * need a device and a licence): the types SCLiveManager uses. See MediaStreamingManager.
 */
public interface AudioSourceCallback {
    void onAudioSourceAvailable(ByteBuffer buffer, int size, long timestamp, boolean eof);
}
