package me.lake.librestreaming.encoder;

/**
 * Stand-in (see MediaEncoder).
 */
public class MediaVideoEncoder extends MediaEncoder {
    public final int width;
    public final int height;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
    }
}
