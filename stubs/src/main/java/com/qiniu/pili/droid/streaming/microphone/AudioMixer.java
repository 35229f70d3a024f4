package com.qiniu.pili.droid.streaming.microphone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the Qiniu SDK's native audio mixer, in plain Java: mixes two 16-bit PCM buffers
 * sample by sample with their volumes, clipped to 16 bits. Offsets and size are absolute (position
 * and limit are not used), for heap and direct buffers alike.
 */
public class AudioMixer {
    private int maxBytes;

    public long init(int maxBytes) {
        this.maxBytes = maxBytes;
        return 1;
    }

    public boolean mix(long handle, ByteBuffer first, int firstOffset, float firstVolume,
                       ByteBuffer second, int secondOffset, float secondVolume,
                       ByteBuffer out, int outOffset, int dataWidth, int sizeBytes) {
        if (handle == 0 || dataWidth != 16 || sizeBytes > maxBytes
                || firstOffset + sizeBytes > first.capacity() || secondOffset + sizeBytes > second.capacity()
                || outOffset + sizeBytes > out.capacity()) {
            return false;
        }
        ByteBuffer a = whole(first), b = whole(second), o = whole(out);
        for (int i = 0; i + 1 < sizeBytes; i += 2) {
            float sample = a.getShort(firstOffset + i) * firstVolume + b.getShort(secondOffset + i) * secondVolume;
            o.putShort(outOffset + i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample))));
        }
        return true;
    }

    /**
     * The whole buffer in native order, whatever its position, limit and order.
     */
    static ByteBuffer whole(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        view.clear();
        return view.order(ByteOrder.nativeOrder());
    }

    public void destroy(long handle) {
        maxBytes = 0;
    }
}
