package me.lake.librestreaming.core.listener;

/**
 * Stand-in of librestreaming's video size listener (see RESClient).
 */
public interface RESVideoChangeListener {
    void onVideoSizeChanged(int width, int height);
}
