package com.pili.pldroid.player;

/**
 * Stand-in for the Qiniu player SDK (a renderer with native decoders that this host can't have).
 * See PLMediaPlayer.
 */
public interface PLOnAudioFrameListener {
    void onAudioFrameAvailable(byte[] data, int size, int samplerate, int channels, int datawidth, long ts);
}
