package com.qiniu.pili.droid.streaming;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Stand-in for the Qiniu streaming SDK's manager (camera, encoders and RTMP: a device and native
 * libraries that this host can't have). It keeps its state and reports it like the SDK:
 * resume() creates the surface on its GL thread and goes PREPARING then READY; startStreaming()
 * goes CONNECTING then STREAMING, or IOERROR without a publish URL; switchCamera() reports
 * CAMERA_SWITCHED. It sends nothing.
 */
public class MediaStreamingManager {
    public final Context context;
    public final GLSurfaceView surfaceView;
    public final AVCodecType codecType;
    public CameraStreamingSetting cameraSetting;
    public StreamingProfile profile;
    public boolean resumed;
    public boolean streaming;
    public boolean destroyed;
    private StreamingStateChangedListener stateListener;
    private SurfaceTextureCallback surfaceCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread glThread;

    public MediaStreamingManager(Context context, GLSurfaceView surfaceView, AVCodecType codecType) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.codecType = codecType;
    }

    public boolean prepare(CameraStreamingSetting cameraSetting, Object microphoneSetting, Object watermarkSetting,
                           StreamingProfile profile) {
        this.cameraSetting = cameraSetting;
        this.profile = profile;
        return true;
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        this.stateListener = listener;
    }

    /**
     * Dropped in this stub, so it is never asked for a preview size or fps range, unlike the Qiniu
     * SDK.
     */
    public void setStreamingSessionListener(StreamingSessionListener listener) {
    }

    /**
     * Dropped in this stub, so stream status never arrives, unlike the Qiniu SDK, which reports
     * frame rate and bitrate while streaming.
     */
    public void setStreamStatusCallback(StreamStatusCallback callback) {
    }

    /**
     * Dropped in this stub: no microphone buffers ever arrive, unlike the Qiniu SDK, which hands
     * captured audio to it.
     */
    public void setAudioSourceCallback(AudioSourceCallback callback) {
    }

    public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
        this.surfaceCallback = callback;
    }

    public void resume() {
        if (resumed) {
            return;
        }
        resumed = true;
        glThread = new HandlerThread("qiniu-gl");
        glThread.start();
        final SurfaceTextureCallback callback = surfaceCallback;
        new Handler(glThread.getLooper()).post(() -> {
            if (callback != null) {
                callback.onSurfaceCreated();
                callback.onSurfaceChanged(1280, 720);
            }
            report(StreamingState.PREPARING);
            report(StreamingState.READY);
        });
    }

    public void pause() {
        if (!resumed) {
            return;
        }
        resumed = false;
        streaming = false;
        final SurfaceTextureCallback callback = surfaceCallback;
        final HandlerThread thread = glThread;
        new Handler(thread.getLooper()).post(() -> {
            if (callback != null) {
                callback.onSurfaceDestroyed();
            }
            thread.quitSafely();
        });
    }

    public boolean startStreaming() {
        report(StreamingState.CONNECTING);
        streaming = profile != null && profile.publishUrl != null;
        report(streaming ? StreamingState.STREAMING : StreamingState.IOERROR);
        return streaming;
    }

    public boolean switchCamera() {
        if (cameraSetting != null) {
            cameraSetting.setCameraId(1 - cameraSetting.cameraId);
        }
        report(StreamingState.CAMERA_SWITCHED);
        return true;
    }

    public void destroy() {
        pause();
        destroyed = true;
    }

    private void report(final StreamingState state) {
        final StreamingStateChangedListener listener = stateListener;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(state, null);
            }
        });
    }
}
