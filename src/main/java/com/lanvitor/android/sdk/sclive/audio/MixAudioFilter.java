/*
 * A soft audio filter that mixes queued player audio into each microphone frame in place. Each
 * call copies the mic bytes into a reusable heap buffer. It then hands that buffer and the shared
 * AudioInfo queue to SCAudioMixer, and copies the result back over orignBuff, leaving targetBuff
 * untouched.
 */
package com.lanvitor.android.sdk.sclive.audio;

import java.nio.ByteBuffer;
import java.util.List;

import me.lake.librestreaming.filter.softaudiofilter.BaseSoftAudioFilter;

public class MixAudioFilter extends BaseSoftAudioFilter {

    public SCAudioMixer        mixer      = new SCAudioMixer();

    public List<AudioInfo>     audioCache;
    public float               micVolume  = 1.0f;

    public ByteBuffer          micBuffer;

    @Override public boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeUs, int sequenceNum) {
        int count = audioCache.size();
        // With more than 40 frames queued, the backlog is dropped, and this frame gets only the
        // mic volume adjustment.
        if (count > 40) {
            audioCache.clear();
            count = 0;
        }
        if(micBuffer == null || micBuffer.capacity() < orignBuff.length){
            micBuffer = ByteBuffer.allocate(orignBuff.length);
        }else {
            micBuffer.clear();
        }
        micBuffer.put(orignBuff);
        micBuffer.flip();

        if (count > 0) {
            AudioInfo audioInfo = audioCache.get(0);
            // The mixer's input format comes from the oldest queued frame. init re-creates the
            // resampler only when that format differs from the last one.
            mixer.init(audioInfo.samplerate, audioInfo.channels, audioInfo.datawidth);
            mixer.mix(micBuffer, audioCache);
        } else {
            mixer.adjustMic(micBuffer);
        }
        System.arraycopy(micBuffer.array(), micBuffer.arrayOffset(), orignBuff,0, orignBuff.length);
        return false;
    }

    public void setAudioCache(List<AudioInfo> audioCache) {
        this.audioCache = audioCache;
    }

    public void setMicVolume(float volume) {
        micVolume = volume;
        mixer.setVolume(volume);
    }
}
