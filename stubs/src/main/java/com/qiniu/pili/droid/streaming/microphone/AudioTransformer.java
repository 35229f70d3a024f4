package com.qiniu.pili.droid.streaming.microphone;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Qiniu SDK's native resampler, in plain Java: converts PCM between sample rates
 * (linear interpolation), channel counts (down-mix by average, up-mix by copy) and sample widths
 * (8-bit unsigned or 16-bit signed; widths are given in bits, or in bytes as 1 and 2).
 */
public class AudioTransformer {
    private int srcRate, srcChannels, srcBytes;
    private int dstRate, dstChannels, dstBytes;

    public long init(int srcSampleRate, int srcChannelCount, int srcWidth,
                     int dstSampleRate, int dstChannelCount, int dstWidth) {
        srcRate = srcSampleRate;
        srcChannels = srcChannelCount;
        srcBytes = bytesOf(srcWidth);
        dstRate = dstSampleRate;
        dstChannels = dstChannelCount;
        dstBytes = bytesOf(dstWidth);
        return (srcRate > 0 && dstRate > 0 && srcChannels > 0 && dstChannels > 0 && srcBytes > 0 && dstBytes > 0) ? 1 : 0;
    }

    private static int bytesOf(int width) {
        if (width == 8 || width == 1) return 1;
        if (width == 16 || width == 2) return 2;
        return 0;
    }

    /**
     * @return the bytes written at dstOffset
     */
    public int resample(long handle, ByteBuffer src, int srcOffset, int srcSize, ByteBuffer dst, int dstOffset) {
        if (handle == 0) {
            return 0;
        }
        src = AudioMixer.whole(src);
        dst = AudioMixer.whole(dst);
        int srcFrames = srcSize / (srcBytes * srcChannels);
        int dstFrames = (int) ((long) srcFrames * dstRate / srcRate);
        dstFrames = Math.min(dstFrames, (dst.capacity() - dstOffset) / (dstBytes * dstChannels));
        int written = 0;
        for (int f = 0; f < dstFrames; f++) {
            double position = (double) f * srcRate / dstRate;
            int left = (int) position;
            int right = Math.min(left + 1, srcFrames - 1);
            double weight = position - left;
            for (int c = 0; c < dstChannels; c++) {
                double a = channelSample(src, srcOffset, left, c);
                double b = channelSample(src, srcOffset, right, c);
                int sample = (int) Math.round(a + (b - a) * weight);
                int at = dstOffset + written;
                if (dstBytes == 1) {
                    dst.put(at, (byte) ((sample >> 8) + 128));
                } else {
                    dst.putShort(at, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
                }
                written += dstBytes;
            }
        }
        return written;
    }

    /**
     * The 16-bit value of one destination channel at a source frame.
     */
    private double channelSample(ByteBuffer src, int offset, int frame, int dstChannel) {
        if (dstChannels == 1 && srcChannels > 1) {
            double sum = 0;
            for (int c = 0; c < srcChannels; c++) {
                sum += sample(src, offset, frame, c);
            }
            return sum / srcChannels;
        }
        return sample(src, offset, frame, Math.min(dstChannel, srcChannels - 1));
    }

    private int sample(ByteBuffer src, int offset, int frame, int channel) {
        int at = offset + (frame * srcChannels + channel) * srcBytes;
        return srcBytes == 1 ? ((src.get(at) & 0xFF) - 128) << 8 : src.getShort(at);
    }

    public void destroy(long handle) {
    }
}
