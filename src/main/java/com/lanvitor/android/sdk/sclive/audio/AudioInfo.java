/*
 * Holds one PCM audio frame passed from the player to the mixer: its bytes, sample rate, channel
 * count, data width and timestamp, stored exactly as given to the constructor.
 */
package com.lanvitor.android.sdk.sclive.audio;

/**
 * Desc: 分享出来的音频信息
 */
public class AudioInfo {
    public byte[] data;
    public int    size;
    public int    samplerate;
    public int    channels;
    public int    datawidth;
    public long   ts;

    public AudioInfo(byte[] data, int size, int samplerate, int channels, int datawidth, long ts) {
        this.data = data;
        this.size = size;
        this.samplerate = samplerate;
        this.channels = channels;
        this.datawidth = datawidth;
        this.ts = ts;
    }
}
