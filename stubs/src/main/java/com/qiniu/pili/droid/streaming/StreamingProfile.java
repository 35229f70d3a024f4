package com.qiniu.pili.droid.streaming;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for part of the Qiniu streaming SDK (not served by any registry; its native libraries
 * need a device and a licence): the types SCLiveManager uses. See MediaStreamingManager.
 */
public class StreamingProfile {
    public enum EncoderRCModes { QUALITY_PRIORITY, BITRATE_PRIORITY }

    public static class VideoProfile {
        public final int fps;
        public final int bitrate;
        public final int maxKeyFrameInterval;
        public final boolean avcc;

        public VideoProfile(int fps, int bitrate, int maxKeyFrameInterval, boolean avcc) {
            this.fps = fps;
            this.bitrate = bitrate;
            this.maxKeyFrameInterval = maxKeyFrameInterval;
            this.avcc = avcc;
        }
    }

    public static class AudioProfile {
        public final int sampleRate;
        public final int bitrate;

        public AudioProfile(int sampleRate, int bitrate) {
            this.sampleRate = sampleRate;
            this.bitrate = bitrate;
        }
    }

    public static class AVProfile {
        public final VideoProfile video;
        public final AudioProfile audio;

        public AVProfile(VideoProfile video, AudioProfile audio) {
            this.video = video;
            this.audio = audio;
        }
    }

    public static class StreamStatus {
        public int videoFps;
        public int totalAVBitrate;
    }

    public int videoQuality;
    public int audioQuality;
    public int encodingSizeLevel;
    public EncoderRCModes encoderRCMode;
    public URI publishUrl;
    public AVProfile avProfile;

    public StreamingProfile setVideoQuality(int quality) {
        this.videoQuality = quality;
        return this;
    }

    public StreamingProfile setAudioQuality(int quality) {
        this.audioQuality = quality;
        return this;
    }

    public StreamingProfile setEncodingSizeLevel(int level) {
        this.encodingSizeLevel = level;
        return this;
    }

    public StreamingProfile setEncoderRCMode(EncoderRCModes mode) {
        this.encoderRCMode = mode;
        return this;
    }

    /**
     * @throws URISyntaxException when the URL is not an rtmp:// URL with a host and a path
     */
    public StreamingProfile setPublishUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null || uri.getPath() == null || uri.getPath().length() < 2) {
            throw new URISyntaxException(url, "Not an rtmp publish URL");
        }
        this.publishUrl = uri;
        return this;
    }

    public StreamingProfile setAVProfile(AVProfile profile) {
        this.avProfile = profile;
        return this;
    }
}
