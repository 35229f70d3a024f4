package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for part of the Qiniu streaming SDK (not served by any registry; its native libraries
 * need a device and a licence): the types SCLiveManager uses. See MediaStreamingManager.
 */
public interface StreamStatusCallback {
    void notifyStreamStatusChanged(StreamingProfile.StreamStatus status);
}
