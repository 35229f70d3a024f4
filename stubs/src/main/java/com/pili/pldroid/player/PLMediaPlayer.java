package com.pili.pldroid.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Qiniu player (a renderer with native decoders that this host can't have). It
 * keeps the player's state: prepareAsync reports onPrepared and the video size (1280x720, as
 * nothing is decoded) on the main thread; start, pause, seek, volume, stop and release act on that
 * state. Audio frames handed to deliverAudioFrame, as the decoder would, reach the audio listener
 * at the player's volume while it plays.
 */
public class PLMediaPlayer {
    public static final int STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2, STATE_PLAYING = 3,
            STATE_PAUSED = 4, STATE_STOPPED = 5, STATE_RELEASED = 6;
    public static final int VIDEO_WIDTH = 1280, VIDEO_HEIGHT = 720;

    public final Context context;
    public final AVOptions options;
    public Surface surface;
    public String dataSource;
    public int state = STATE_IDLE;
    public long position;
    public float leftVolume = 1f, rightVolume = 1f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PLOnPreparedListener preparedListener;
    private PLOnVideoSizeChangedListener videoSizeListener;
    private PLOnErrorListener errorListener;
    private PLOnCompletionListener completionListener;
    private PLOnAudioFrameListener audioFrameListener;

    public PLMediaPlayer(Context context, AVOptions options) {
        this.context = context;
        this.options = options;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || (!path.contains("://") && !new File(path).isFile())) {
            throw new IOException("No media at " + path);
        }
        dataSource = path;
    }

    public void prepareAsync() {
        if (dataSource == null || state == STATE_RELEASED) {
            return;
        }
        state = STATE_PREPARING;
        mainHandler.post(() -> {
            if (state != STATE_PREPARING) {
                return;
            }
            state = STATE_PREPARED;
            if (preparedListener != null) {
                preparedListener.onPrepared(0);
            }
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(VIDEO_WIDTH, VIDEO_HEIGHT);
            }
        });
    }

    public void start() {
        if (state == STATE_PREPARED || state == STATE_PAUSED || state == STATE_PLAYING) {
            state = STATE_PLAYING;
        }
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
        }
    }

    public void stop() {
        if (state != STATE_RELEASED) {
            state = STATE_STOPPED;
        }
    }

    public void release() {
        state = STATE_RELEASED;
        surface = null;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    /**
     * Only the last seekTo value is returned in this stub, and it never advances while playing,
     * unlike the Qiniu player, whose position follows playback.
     */
    public long getCurrentPosition() {
        return position;
    }

    public void seekTo(long msec) {
        position = msec;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    /**
     * A decoded 16-bit PCM frame: it reaches the audio listener, scaled by the volume, while
     * playing.
     */
    public void deliverAudioFrame(byte[] pcm16, int sampleRate, int channels, long ts) {
        if (state != STATE_PLAYING || audioFrameListener == null) {
            return;
        }
        byte[] out = new byte[pcm16.length];
        for (int i = 0; i + 1 < pcm16.length; i += 2) {
            int sample = (short) ((pcm16[i] & 0xFF) | (pcm16[i + 1] << 8));
            int scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * leftVolume)));
            out[i] = (byte) scaled;
            out[i + 1] = (byte) (scaled >> 8);
        }
        audioFrameListener.onAudioFrameAvailable(out, out.length, sampleRate, channels, 16, ts);
    }

    /**
     * What the player reports when the media ends.
     */
    public void complete() {
        if (state == STATE_PLAYING && completionListener != null) {
            state = STATE_PREPARED;
            mainHandler.post(completionListener::onCompletion);
        }
    }

    /**
     * What the player reports on a decoding or I/O error (-3 is an I/O error).
     */
    public void fail(int code) {
        if (errorListener != null) {
            mainHandler.post(() -> errorListener.onError(code));
        }
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        videoSizeListener = listener;
    }

    /**
     * The listener is not kept in this stub, so no info events ever arrive, unlike the Qiniu
     * player, which reports events such as the start of rendering and buffering to it.
     */
    public void setOnInfoListener(PLOnInfoListener listener) {
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnAudioFrameListener(PLOnAudioFrameListener listener) {
        audioFrameListener = listener;
    }
}
