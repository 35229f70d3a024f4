package me.lake.librestreaming.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.regex.Pattern;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.encoder.MediaVideoEncoder;
import me.lake.librestreaming.filter.hardvideofilter.BaseHardVideoFilter;
import me.lake.librestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

/**
 * Stand-in for librestreaming's RESClient (camera, encoders and RTMP client: a device here, and a
 * native library that this host can't load). It keeps the state the calls set; while previewing
 * it runs the hard video filter chain on its GL thread at the configured fps (a filter is
 * destroyed when replaced or when the client is); while streaming it
 * hands 100 ms frames of its microphone (silence: 44.1 kHz mono 16-bit, 8820 bytes) through the
 * soft audio filter. A well-formed rtmp:// URL opens, anything else fails. It sends nothing.
 */
public class RESClient {
    public static final int MIC_FRAME_BYTES = 8820;
    private static final Pattern RTMP_URL = Pattern.compile("^rtmp://[^/\\s:]+(:\\d+)?/\\S+$");

    public boolean isStreaming;
    public RESConfig config;
    public Context context;
    public String pushUrl;
    public boolean previewing;
    public boolean cameraOpen;
    public boolean frontCamera = true;
    public boolean flashLightOn;
    public boolean destroyed;
    public float zoomPercent;
    public int videoBitrate;
    public int videoFps;
    public boolean mirrorHorizontal, mirrorVertical, mirrorPreview;
    public MediaVideoEncoder videoEncoder;
    /** the last microphone frame as it left the soft audio filter */
    public byte[] lastAudioFrame;

    private BaseSoftAudioFilter softAudioFilter;
    private BaseHardVideoFilter hardVideoFilter;
    private RESConnectionListener connectionListener;
    private RESVideoChangeListener videoChangeListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread glThread;
    private Handler glHandler;
    private BaseHardVideoFilter initializedFilter;
    private Thread micThread;
    private int audioSequence;

    public boolean prepare(RESConfig config) {
        if (config == null) {
            return false;
        }
        this.config = config;
        this.videoBitrate = config.bitRate;
        this.videoFps = config.videoFPS;
        this.frontCamera = config.defaultCamera == 1;
        this.destroyed = false;
        return true;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Size getVideoSize() {
        return new Size(config.targetVideoWidth, config.targetVideoHeight);
    }

    public synchronized void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        if (glHandler == null) {
            glThread = new HandlerThread("RESClient-GL");
            glThread.start();
            glHandler = new Handler(glThread.getLooper());
        }
        if (!previewing) {
            previewing = true;
            cameraOpen = true;
            glHandler.post(this::drawFrame);
        }
    }

    /**
     * One frame through the hard video filter chain, on the GL thread; a filter is initialized
     * before its first frame.
     */
    private void drawFrame() {
        Handler handler = glHandler;
        if (!previewing || handler == null) {
            return;
        }
        BaseHardVideoFilter filter = hardVideoFilter;
        if (filter != null && cameraOpen) {
            if (filter != initializedFilter) {
                filter.onInit(config.targetVideoWidth, config.targetVideoHeight);
                initializedFilter = filter;
            }
            filter.onDraw(0, 0, QUAD, TEXTURE);
        }
        handler.postDelayed(this::drawFrame, 1000L / Math.max(1, videoFps));
    }

    /**
     * Does nothing in this stub, while librestreaming passes the new preview width and height on
     * to its video renderer.
     */
    public void updatePreview(int width, int height) {
    }

    public synchronized void stopPreview(boolean releaseTexture) {
        previewing = false;
    }

    public synchronized void startStreaming(String url) {
        if (isStreaming) {
            return;
        }
        pushUrl = url;
        final boolean opened = url != null && RTMP_URL.matcher(url).matches();
        isStreaming = opened;
        if (opened) {
            micThread = new Thread(this::captureMicrophone, "RESClient-mic");
            micThread.start();
        }
        final RESConnectionListener listener = connectionListener;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onOpenConnectionResult(opened ? 0 : 1);
            }
        });
    }

    private void captureMicrophone() {
        while (isStreaming) {
            processAudioFrame(new byte[MIC_FRAME_BYTES]);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Passes one microphone frame through the soft audio filter, as the capture does.
     *
     * @return the frame as it goes to the encoder
     */
    public synchronized byte[] processAudioFrame(byte[] micFrame) {
        byte[] target = new byte[micFrame.length];
        boolean toTarget = softAudioFilter != null
                && softAudioFilter.onFrame(micFrame, target, System.nanoTime() / 1000, audioSequence++);
        lastAudioFrame = toTarget ? target : micFrame;
        return lastAudioFrame;
    }

    /**
     * What the connection reports when a write to the server fails.
     */
    public void writeError(final int errno) {
        final RESConnectionListener listener = connectionListener;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onWriteError(errno);
            }
        });
    }

    public synchronized void stopStreaming() {
        if (!isStreaming) {
            return;
        }
        isStreaming = false;
        if (micThread != null) {
            micThread.interrupt();
            micThread = null;
        }
        final RESConnectionListener listener = connectionListener;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onCloseConnectionResult(0);
            }
        });
    }

    public void stopCamera() {
        cameraOpen = false;
    }

    public void restartCamera() {
        cameraOpen = true;
    }

    /**
     * Only flips the flag and always reports success, whereas librestreaming closes the open
     * camera, opens the other one and returns false when that fails.
     */
    public boolean swapCamera() {
        frontCamera = !frontCamera;
        return true;
    }

    /**
     * Only flips the flag and always reports success, whereas librestreaming switches the camera's
     * torch mode and returns false when the camera can't do it.
     */
    public boolean toggleFlashLight() {
        flashLightOn = !flashLightOn;
        return true;
    }

    public boolean setZoomByPercent(float targetPercent) {
        zoomPercent = Math.max(0f, Math.min(1f, targetPercent));
        return true;
    }

    public void setConnectionListener(RESConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setVideoChangeListener(RESVideoChangeListener listener) {
        this.videoChangeListener = listener;
    }

    public void setSoftAudioFilter(BaseSoftAudioFilter filter) {
        this.softAudioFilter = filter;
    }

    public BaseSoftAudioFilter getSoftAudioFilter() {
        return softAudioFilter;
    }

    /**
     * The filter it replaces is destroyed on the GL thread.
     */
    public synchronized void setHardVideoFilter(BaseHardVideoFilter filter) {
        this.hardVideoFilter = filter;
        destroyFilterOnGlThread(false);
    }

    private void destroyFilterOnGlThread(boolean quit) {
        if (glHandler == null) {
            return;
        }
        final HandlerThread thread = glThread;
        glHandler.post(() -> {
            BaseHardVideoFilter old = initializedFilter;
            if (old != null && (quit || old != hardVideoFilter)) {
                old.onDestroy();
                initializedFilter = null;
            }
            if (quit) {
                thread.quitSafely();
            }
        });
        if (quit) {
            glHandler = null;
            glThread = null;
        }
    }

    public BaseHardVideoFilter getHardVideoFilter() {
        return hardVideoFilter;
    }

    /**
     * Hands over a blank bitmap of the target video size, its pixels all zero as createBitmap
     * leaves them, whereas librestreaming captures the frame being rendered.
     */
    public void takeScreenShot(RESScreenShotListener listener) {
        Bitmap shot = Bitmap.createBitmap(config.targetVideoWidth, config.targetVideoHeight, Bitmap.Config.ARGB_8888);
        mainHandler.post(() -> listener.onScreenResult(shot));
    }

    public void setMirror(boolean isEnableMirror, boolean isEnablePreviewMirror, boolean isEnableStreamMirror) {
        mirrorHorizontal = isEnableMirror;
        mirrorVertical = isEnablePreviewMirror;
        mirrorPreview = isEnableStreamMirror;
    }

    public void reSetVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
    }

    public void reSetVideoFPS(int fps) {
        videoFps = fps;
    }

    public void setNeedResetEglContext(boolean need) {
    }

    public void setVideoEncoder(MediaVideoEncoder encoder) {
        this.videoEncoder = encoder;
    }

    /**
     * Nothing is queued to send on this host.
     */
    public float getSendBufferFreePercent() {
        return 1f;
    }

    /**
     * Nothing is sent on this host.
     */
    public int getAVSpeed() {
        return 0;
    }

    public synchronized void destroy() {
        stopStreaming();
        stopPreview(true);
        destroyFilterOnGlThread(true);
        destroyed = true;
    }

    private static final FloatBuffer QUAD = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEXTURE = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
