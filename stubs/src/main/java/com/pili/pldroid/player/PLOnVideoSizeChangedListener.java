package com.pili.pldroid.player;

/**
 * Stand-in for the Qiniu player SDK (a renderer with native decoders that this host can't have).
 * See PLMediaPlayer.
 */
public interface PLOnVideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height);
}
