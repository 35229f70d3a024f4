/*
 * Mixes resampled player audio into microphone frames through a native AudioMixer. init sets up
 * the resampler for the incoming player format, and the output is always 44100 Hz, one channel,
 * sample size 16. mix drains the shared AudioInfo queue into mixBuffer until one mic frame's worth
 * is buffered, mixes it over the mic bytes, and keeps any surplus for the next call. adjustMic
 * handles frames with no player audio by mixing against silence, so the volume still applies.
 */
package com.lanvitor.android.sdk.sclive.audio;

import com.qiniu.pili.droid.streaming.microphone.AudioMixer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Desc: 混音器
 */
public class SCAudioMixer {
    public long                mixerHandle    = 0;

    public AudioMixer          audioMixer     = new AudioMixer();
    public SCAudioResampler    resampler      = new SCAudioResampler();
    /**
     * Holds resampled player audio between position and limit, empty at first. Bytes not yet mixed
     * stay here across mix calls.
     */
    public ByteBuffer          mixBuffer      = (ByteBuffer) ByteBuffer.allocate(30000).limit(0);

    public boolean             initialized    = false;
    public float               volume         = 1.0F;

    public int                 sampleSize     = PL_MIC_CONFIG_SAMPLE_SIZE;
    /**
     * Every mix call processes exactly maxBytes bytes of mic and music, whatever the mic buffer's
     * own length.
     */
    public int                 maxBytes       = PL_MIC_MAX_BYTES;
    public int                 sampleRate     = PL_MIC_SAMPLE_RATE;
    public int                 channels       = PL_MIC_CHANNELS;
    public ByteBuffer          silenceBuffer;
    public ByteBuffer          tempBuffer;


    public static final int    PL_MIC_SAMPLE_RATE           = 44100;
    public static final int    PL_MIC_CHANNELS              = 1;
    public static final int    PL_MIC_CONFIG_SAMPLE_SIZE    = 16;
    public static final int    PL_MIC_MAX_BYTES             = 8820;

    // 记录原始音频信息
    public int                 inputSampleRate;
    public int                 inputChannels;
    public int                 inputDataWidth;

    public SCAudioMixer() {
        // The mixer handle is sized for PL_MIC_MAX_BYTES. The zero-filled silenceBuffer has the
        // same length, so adjustMic can feed it as the second track.
        mixerHandle = audioMixer.init(PL_MIC_MAX_BYTES); // 混音器初始化
        byte[] bytes = new byte[maxBytes];
        silenceBuffer = ByteBuffer.allocate(maxBytes);
        silenceBuffer.put(bytes);
    }

    // 麦克风调节到不同音量
    public synchronized void adjustMic(ByteBuffer micBuffer) {
        // At a volume of 1.0 or above, the mic is left untouched. Below it, mixing against silence
        // scales only the mic samples by volume.
        if (volume < 1.0f) {
            silenceBuffer.flip();
            mix(micBuffer, silenceBuffer);
        }
    }

    public void destroy(){
        audioMixer.destroy(mixerHandle);
        resampler.destroy();
    }

    public boolean hasInit(){
        return initialized;
    }

    // 音频信息传进来，初始化
    public void init(int inputSampleRate, int inputChannels, int inputDataWidth) {
        // Example: the first call with 48000 Hz stereo finds the recorded fields still 0, falls
        // through and creates the resampler. Later calls with the same format return at the
        // initialized check. A later 44100 Hz frame destroys the resampler and builds a new one.
        if(this.inputSampleRate != inputSampleRate
                || this.inputChannels != inputChannels
                || this.inputDataWidth != inputDataWidth) {
            if(initialized){
                initialized = false;
                resampler.destroy();
            }
        }
        if(initialized){
            return ;
        }
        this.inputSampleRate = inputSampleRate;
        this.inputChannels = inputChannels;
        this.inputDataWidth = inputDataWidth;
        // The output side is fixed to sampleRate, channels and sampleSize, so mixBuffer always
        // holds audio in the mic's format.
        init(inputSampleRate, inputChannels, inputDataWidth, sampleRate, channels, sampleSize);
    }

    // 把音频缓存混入mic输入流并输出新的buffer
    public synchronized void mix(ByteBuffer micBuffer, List<AudioInfo> audioCache) {
        // The loop below resamples queued frames until at least maxBytes are buffered. For
        // example, 5000 buffered bytes plus a frame that resamples to 4000 gives 9000, which ends
        // the loop.
        int micSize = maxBytes;

        // 重采样操作，提取音频数据
        while (mixBuffer.remaining() < maxBytes) {
            // If the queue runs dry first, the mic frame stays unmixed, and the bytes resampled so
            // far remain buffered for the next call.
            if (audioCache.isEmpty()) {
                return; // 没有数据直接结束
            }
            AudioInfo info = audioCache.remove(0);
            int bytes = info.data.length;

            if(tempBuffer == null || tempBuffer.capacity() < bytes){
                tempBuffer = ByteBuffer.allocateDirect(bytes);
            }else {
                tempBuffer.clear();
            }
            tempBuffer.put(info.data);
            tempBuffer.flip();
            // Appends at mixBuffer's limit, after any unmixed bytes. The returned count of bytes
            // written extends the limit.
            int size = resample(tempBuffer, tempBuffer.position(), bytes, mixBuffer, mixBuffer.limit());
            mixBuffer.limit(mixBuffer.limit() + size);
        }

        // 进行混音操作
        mix(micBuffer, mixBuffer);

        // mix后的多余数据放回buff
        int leftover = mixBuffer.remaining() - micSize;
        // Continuing the example, 9000 minus 8820 leaves 180 bytes. They are copied from offset
        // 8820 to the start, which moves position to 180, and the flip then exposes exactly those
        // bytes. With no leftover, the flip leaves the buffer empty.
        if (leftover > 0) {
            mixBuffer.put(mixBuffer.array(), mixBuffer.arrayOffset() + mixBuffer.position() + micSize, leftover);
        }

        // 继续填充
        mixBuffer.flip();
    }

    //把一段buffer经过重采样处理输出
    public int resample(ByteBuffer input, int inputOffset, int inputSize, ByteBuffer output, int outputOffset) {
        return resampler.resample(input, inputOffset, inputSize, output, outputOffset);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void init(int inputSampleRate, int inputChannels, int inputConfig, int sampleRate, int channels, int sampleSize) {
        if (!initialized) {
            resampler.init(inputSampleRate, inputChannels, inputConfig, sampleRate, channels, sampleSize);
            initialized = true;
        }
    }

    public final boolean mix(ByteBuffer mic, ByteBuffer music) {
        // The output goes into mic at mic's own position, so the mic frame is overwritten in place
        // with the mix.
        return mix(mixerHandle, mic, mic.position(), volume, music, music.position(), 1.0f, mic, mic.position(), sampleSize, maxBytes);
    }

    public final boolean mix(long handle, ByteBuffer mic, ByteBuffer music) {
        return audioMixer.mix(handle, mic, mic.position(), 1.0F, music, music.position(), 1.0F, mic, mic.position(), sampleSize, maxBytes);
    }

    public final boolean mix(long handle, ByteBuffer mic, int micOffset, float micVolume, ByteBuffer music, int musicOffset, float musicVolume, ByteBuffer output,
                        int outputOffset, int dataWidth, int size) {
        return audioMixer.mix(handle, mic, micOffset, micVolume, music, musicOffset, musicVolume, output, outputOffset, dataWidth, size);
    }
}
