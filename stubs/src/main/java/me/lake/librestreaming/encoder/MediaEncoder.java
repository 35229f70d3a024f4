package me.lake.librestreaming.encoder;

/**
 * Stand-in of librestreaming's recording encoders (see RESClient): they tell their listener when
 * the muxer starts and stops them; nothing is encoded on this host.
 */
public abstract class MediaEncoder {
    protected final MediaMuxerWrapper muxer;
    protected final MediaEncoderListener listener;

    protected MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    void prepare() {
        listener.onPrepared(this);
    }

    void stop() {
        listener.onStopped(this);
    }

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }
}
