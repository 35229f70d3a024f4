package me.lake.librestreaming.encoder;

/**
 * Stand-in (see MediaEncoder).
 */
public class MediaAudioEncoder extends MediaEncoder {
    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }
}
