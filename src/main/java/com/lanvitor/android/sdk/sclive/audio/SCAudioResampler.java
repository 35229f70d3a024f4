/*
 * A thin wrapper over one native AudioTransformer. init stores the handle it returns, and resample
 * and destroy pass that handle back. Calling init again replaces the stored handle, which is why
 * SCAudioMixer destroys the old one first.
 */
package com.lanvitor.android.sdk.sclive.audio;

import com.qiniu.pili.droid.streaming.microphone.AudioTransformer;

import java.nio.ByteBuffer;

/**
 * Desc: 实现音频重采样
 */
public class SCAudioResampler {
    public AudioTransformer    transformer = new AudioTransformer();
    public long                transformerHandle = 0;

    public void destroy() {
        transformer.destroy(transformerHandle);
    }

    public long init(int srcSampleRate, int srcChannelCount, int srcConfig, int dstSampleRate, int dstChannelCount, int dstConfig) {
        transformerHandle = transformer.init(srcSampleRate, srcChannelCount, srcConfig, dstSampleRate, dstChannelCount, dstConfig);
        return transformerHandle;
    }

    public int resample(ByteBuffer src, int inOffset, int inSize, ByteBuffer dst, int outOffset) {
        return transformer.resample(transformerHandle, src, inOffset, inSize, dst, outOffset);
    }
}
