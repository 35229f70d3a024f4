/*
 * Runs a camera live stream and optional local MP4 recording on top of one static RESClient that
 * every instance of this manager shares. The constructors build the video filters. init then
 * builds stream options from the quality setting and the front camera's sizes, prepares the
 * client, binds the preview view, routes the source filter's audio frames into the cache shared
 * with the mixing filter, and installs the filter chain. Preview begins when the view's surface
 * appears, and streaming starts two seconds later. pause and resume stop and restart the camera
 * and the stream based on shouldResumeStreaming. Connection events update the streaming state
 * listener first, then go to every registered listener.
 */
package com.lanvitor.android.sdk.sclive.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

import com.lanvitor.android.sdk.sclive.audio.AudioInfo;
import com.lanvitor.android.sdk.sclive.audio.MixAudioFilter;
import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;
import com.lanvitor.android.sdk.sclive.filter.ws.SourceGroupFilter;
import com.lanvitor.android.sdk.sclive.filter.ws.StickerFilter;
import com.lanvitor.android.sdk.sclive.filter.ws.VideoSourceFilter;
import com.lanvitor.android.sdk.sclive.listener.StreamingStateChangedListener;
import com.lanvitor.android.sdk.sclive.stream.LiveProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.lake.librestreaming.client.RESClient;
import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.encoder.MediaAudioEncoder;
import me.lake.librestreaming.encoder.MediaEncoder;
import me.lake.librestreaming.encoder.MediaMuxerWrapper;
import me.lake.librestreaming.encoder.MediaVideoEncoder;
import me.lake.librestreaming.filter.hardvideofilter.BaseHardVideoFilter;
import me.lake.librestreaming.filter.hardvideofilter.HardVideoGroupFilter;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;
import me.lake.librestreaming.tools.CameraUtil;
import me.lake.librestreaming.ws.AspectTextureView;
import me.lake.librestreaming.ws.StreamAVOption;
import me.lake.librestreaming.ws.StreamConfig;

public class WSLiveManager extends BaseLiveManager {

    /**
     * Extra listeners that get every connection event after this manager's own handling;
     * addStreamStateListener keeps out null and duplicates.
     */
    public final List<RESConnectionListener> connectionListeners = new ArrayList<>();
    public SourceGroupFilter               sourceGroupFilter;
    public StickerFilter                   stickerFilter;
    public MixAudioFilter                  mixAudioFilter;
    public String                          streamUrl;
    /**
     * Read only inside init, so changing it later does not affect a client that is already
     * prepared.
     */
    public int                             cameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * 由于onPause时页面处于后台还没摧毁，所以textureView的listener还没有触发。
     * 因此定义此变量用于标识是否应该进行推流。要仅仅停止推流就在下个onResume中再调用startStreaming即可。
     */
    public boolean              shouldResumeStreaming = false;
    /**
     * Set by startRecord and cleared by stopRecord.
     */
    public MediaMuxerWrapper    muxer;
    /**
     * Runs the delayed stream start on the main looper; pause clears everything pending on it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so every manager instance shares one client; destroy releases it but does not set
     * this field to null.
     */
    public static RESClient      client;
    public static RESConfig      config;
    public        AspectTextureView textureView;

    public boolean recording = false;

    public WSLiveManager(Context context) {
        super(context);
        createFilters();
    }

    public WSLiveManager(Context context, int id) {
        super(context, id);
        createFilters();
    }

    @Override
    public void setMicVolume(float volume) {
        // mixAudioFilter is created only in init, so call this after init.
        mixAudioFilter.setMicVolume(volume);
    }

    @Override
    public void setVideoVolume(float volume) {
        sourceGroupFilter.setVideoVolume(volume);
    }

    @Override
    public void setOnPreparedListener(final MartletPlayerEngine.OnPreparedListener listener) {
        if (sourceGroupFilter != null) {
            sourceGroupFilter.setOnPreparedListener(listener);
        }
    }

    @Override
    public void setVideoPath(String path) {
        sourceGroupFilter.setVideoPath(path);
    }

    @Override
    public void setImagePath(String path) {
        sourceGroupFilter.setImagePath(path);
    }

    @Override
    public void showSticker(boolean visible) {
        stickerFilter.setFilterEnable(visible);
    }

    @Override
    public void setStickerBitmap(Bitmap bitmap) {
        stickerFilter.setImageBitmap(bitmap);
    }

    @Override
    public void setStickerMarginTop(int margin) {
        stickerFilter.setImageMarginTop(margin);
    }

    public float getSendBufferFreePercent() {
        // Needs the static client to exist, so call this only after init or getRESClient.
        return client.getSendBufferFreePercent();
    }

    public int getAVSpeed() {
        return client.getAVSpeed();
    }

    /**
     * Synchronized lazy creation, so concurrent callers get the same single instance.
     */
    public synchronized static RESClient getRESClient() {
        if (client == null) {
            client = new RESClient();
        }
        return client;
    }

    public void addStreamStateListener(RESConnectionListener listener) {
        // contains uses equals, so a listener equal to one already registered is not added again.
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * Order matters here: the client must be prepared before the view gets the surface listener
     * that drives preview. mixAudioFilter must exist before attachListeners hands it to the
     * client. If prepare fails, the method returns early, leaving the view unbound and
     * mixAudioFilter null.
     */
    public void init(final AspectTextureView textureView, String url) {
        streamUrl = url;
        StreamAVOption streamAVOption = new StreamAVOption();
        // 设置推流地址
        streamAVOption.streamUrl = streamUrl;
        // 设置视频分辨率
        streamAVOption.videoWidth = 1280;
        // Default 1280x720; configureVideoSize may replace it.
        streamAVOption.videoHeight = 720;
        // 设置帧率
        streamAVOption.videoFramerate = 30;
        // 设置GOP(I帧间隔)
        streamAVOption.videoGOP = 3;
        // 设置视频码率
        if (mVideoQuality == LiveProfile.QUALITY_HIGH) {
            streamAVOption.videoBitrate = 2000 * 1024;
        } else if (mVideoQuality == LiveProfile.QUALITY_MEDIUM) {
            streamAVOption.videoBitrate = 1500 * 1024;
        } else if (mVideoQuality == LiveProfile.QUALITY_LOW) {
            streamAVOption.videoBitrate = 600 * 1024;
        } else {
            streamAVOption.videoBitrate = 2000 * 1024;
        }

        // 设置推流摄像头，前置
        streamAVOption.cameraIndex = cameraIndex;
        // Runs after the defaults so it can overwrite width and height.
        configureVideoSize(streamAVOption);
        client = getRESClient();
        // Only takes effect because the line above made sure the client exists.
        setContext(mContext);
        config = StreamConfig.build(mContext, streamAVOption);
        boolean prepared = client.prepare(config);
        if (!prepared) {
            Log.w("WSLiveManager", "推流prepare方法返回false, 状态异常.");
            return;
        }
        textureView.setKeepScreenOn(true);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        final Size size = client.getVideoSize();
        // Ratio comes from the size the client actually chose, for example 1280x720 gives about
        // 1.778.
        textureView.setAspectRatio(2, (double) size.getWidth() / size.getHeight());
        this.textureView = textureView;
        mixAudioFilter = new MixAudioFilter();
        // This is the same cache the source filter's audio callback below appends to.
        mixAudioFilter.setAudioCache(mAudioCache);
        attachListeners();
        sourceGroupFilter.setAudioFrameCallback(new VideoSourceFilter.AudioFrameCallback() {
            @Override
            public void onAudioFrameAvailable(AudioInfo audioInfo) {
                mAudioCache.add(audioInfo);
            }
        });
        // List order sets the order in which the filters are handed to the group filter.
        List<BaseHardVideoFilter> list = new ArrayList<>();
        list.add(sourceGroupFilter);
        list.add(stickerFilter);
        setHardVideoFilter(new HardVideoGroupFilter(list));
    }

    /**
     * Called from both constructors; declaring it final stops a subclass from overriding a method
     * that runs during construction. The mixing filter is not made here but in init.
     */
    public final void createFilters() {
        stickerFilter = new StickerFilter(mContext);
        sourceGroupFilter = new SourceGroupFilter(mContext);
    }

    // 前置摄像头不支持录像尺寸时，改用最接近 1920 宽的预览尺寸，否则退回 720x480
    public final void configureVideoSize(StreamAVOption streamAVOption) {
        List<Camera.Size> videoSizes = CameraUtil.getFrontCameraSize();
        CameraUtil cameraUtil = CameraUtil.getInstance();
        Camera.Size bestSize = cameraUtil.getBestSize(videoSizes, 1920);
        // When the front camera does report video sizes, init's 1280x720 is kept, and bestSize
        // goes unused.
        if (!CameraUtil.hasSupportedFrontVideoSizes) {
            // A missing or zero-width size falls back to 720x480.
            if (bestSize != null && bestSize.width > 0) {
                streamAVOption.videoWidth = bestSize.width;
                streamAVOption.videoHeight = bestSize.height;
            } else {
                streamAVOption.videoWidth = 720;
                streamAVOption.videoHeight = 480;
            }
        }
    }

    public void toggleFlashLight() {
        if (client != null) {
            client.toggleFlashLight();
        }
    }

    @Override
    public void startStreaming() {
        if (client != null) {
            // Uses the URL saved by init; does nothing while no client exists.
            client.startStreaming(streamUrl);
        }
    }

    @Override
    public void pause() {
        // The stream is stopped before the camera. Clearing the handler removes a pending delayed
        // start, so it cannot begin streaming while paused.
        if (isStreaming()) {
            client.stopStreaming();
        }
        if (client != null) {
            client.stopCamera();
        }
        mainHandler.removeCallbacksAndMessages(null);
        sourceGroupFilter.pause();
    }

    @Override
    public void resume() {
        // True only after a surface became available and before it was destroyed; otherwise the
        // surface listener will start preview and streaming itself.
        if (shouldResumeStreaming) {
            if (client != null) {
                client.restartCamera();
            }
            startStreaming();
        }
        // The source filter resumes whether or not streaming restarts.
        sourceGroupFilter.resume();
    }

    public RESConnectionListener connectionListener = new RESConnectionListener() {
        @Override
        public void onOpenConnectionResult(int result) {
            // A result of 1 stops streaming and reports IOERROR before forwarding; any other
            // result is only forwarded.
            if (result == 1) {
                client.stopStreaming();
                if (mStreamingStateChangedListener != null) {
                    mStreamingStateChangedListener.onStateChanged(StreamingStateChangedListener.StreamingState.IOERROR);
                }
            }
            for (RESConnectionListener listener: connectionListeners) {
                listener.onOpenConnectionResult(result);
            }
        }

        @Override
        public void onWriteError(int error) {
            // Any write error stops streaming and reports SHUTDOWN, then forwards the code.
            client.stopStreaming();
            if (mStreamingStateChangedListener != null) {
                mStreamingStateChangedListener.onStateChanged(StreamingStateChangedListener.StreamingState.SHUTDOWN);
            }
            for (RESConnectionListener listener: connectionListeners) {
                listener.onWriteError(error);
            }
        }

        @Override
        public void onCloseConnectionResult(int result) {
            for (RESConnectionListener listener: connectionListeners) {
                listener.onCloseConnectionResult(result);
            }
        }
    };

    public RESVideoChangeListener videoChangeListener = new RESVideoChangeListener() {
        @Override
        public void onVideoSizeChanged(int width, int height) {
            if (textureView != null) {
                // For example, 640x480 gives a ratio of about 1.333.
                textureView.setAspectRatio(1, width / (double) height);
            }
        }
    };

    public TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("WSLiveManager", "onSurfaceTextureAvailable");
            if (client != null) {
                client.startPreview(surfaceTexture, width, height);
            }
            // Marks that resume may restart streaming; the start is posted 2000 ms later, and
            // pause can cancel it.
            shouldResumeStreaming = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startStreaming();
                }
            }, 2000);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("WSLiveManager", "onSurfaceTextureSizeChanged");
            if (client != null) {
                client.updatePreview(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (client != null) {
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                client.stopPreview(true);
            }
            Log.d("WSLiveManager", "onSurfaceTextureDestroyed");
            // Without a surface, a later resume must not restart the camera and stream.
            shouldResumeStreaming = false;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * Unlike getRESClient, this never creates the client and may return null.
     */
    public static RESClient getClient() {
        return client;
    }

    /**
     * 注册连接状态、视频尺寸变化监听以及混音滤镜
     */
    public final void attachListeners() {
        // Does nothing without a client; init calls it after creating mixAudioFilter.
        if (client != null) {
            client.setConnectionListener(connectionListener);
            client.setVideoChangeListener(videoChangeListener);
            client.setSoftAudioFilter(mixAudioFilter);
        }
    }

    public MediaEncoder.MediaEncoderListener encoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            // Only video encoders are passed to the client, on prepare; audio encoder events are
            // ignored.
            if (encoder instanceof MediaVideoEncoder && client != null) {
                client.setVideoEncoder((MediaVideoEncoder) encoder);
            }
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder && client != null) {
                // Detaches the video encoder from the client once it stops.
                client.setVideoEncoder(null);
            }
        }
    };

    public void setMirror(boolean isMirrorHorizontal, boolean isMirrorVertical, boolean isMirrorPreview) {
        if (client != null) {
            client.setMirror(isMirrorHorizontal, isMirrorVertical, isMirrorPreview);
        }
    }

    public void reSetVideoBitrate(int bitrate) {
        if (client != null) {
            client.reSetVideoBitrate(bitrate);
        }
    }

    public void reSetVideoFPS(int fps) {
        if (client != null) {
            client.reSetVideoFPS(fps);
        }
    }

    @Override
    public void toggleCamera() {
        if (client != null) {
            client.swapCamera();
        }
    }

    public boolean isStreaming() {
        if (client != null) {
            // Reads the client's flag; reports false while no client exists.
            return client.isStreaming;
        }
        return false;
    }

    public void stopStreaming() {
        if (client != null) {
            client.stopStreaming();
        }
    }

    @Override
    public void destroy() {
        if (client != null) {
            // Listeners are detached first, so stopping the stream does not call back into this
            // manager.
            client.setConnectionListener(null);
            client.setVideoChangeListener(null);
            if (client.isStreaming) {
                client.stopStreaming();
            }
            // Recording is stopped before the client is destroyed, and only when a client exists.
            if (isRecord()) {
                stopRecord();
            }
            client.destroy();
        }
    }

    public void setHardVideoFilter(BaseHardVideoFilter baseHardVideoFilter) {
        if (client != null) {
            client.setHardVideoFilter(baseHardVideoFilter);
        }
    }

    public void takeScreenShot(RESScreenShotListener listener) {
        if (client != null) {
            client.takeScreenShot(listener);
        }
    }

    public void setContext(Context context) {
        if (client != null) {
            client.setContext(context);
        }
    }

    public void setZoomByPercent(float targetPercent) {
        if (client != null) {
            client.setZoomByPercent(targetPercent);
        }
    }

    public boolean isRecord() {
        return recording;
    }

    public void startRecord() {
        if (client != null) {
            // The client is asked to reset its EGL context before the recording encoders attach.
            client.setNeedResetEglContext(true);
            try {
                muxer = new MediaMuxerWrapper(".mp4");
                // The encoder objects are not kept here; they get the muxer and encoderListener,
                // which gives the video encoder to the client once prepared.
                new MediaVideoEncoder(muxer, encoderListener, StreamAVOption.recordVideoWidth, StreamAVOption.recordVideoHeight);
                new MediaAudioEncoder(muxer, encoderListener);
                muxer.prepare();
                muxer.startRecording();
                // Set only when prepare and startRecording did not throw; on IOException the flag
                // stays false while muxer keeps its new value.
                recording = true;
            } catch (IOException e) {
                recording = false;
                e.printStackTrace();
            }
        }
    }

    // 停止录制
    public String stopRecord() {
        // Clears the flag first. Returns the muxer's file path, or null when no muxer exists;
        // System.gc runs in both branches.
        recording = false;
        String file = null;
        if (muxer != null) {
            file = muxer.getFilePath();
            muxer.stopRecording();
            muxer = null;
            System.gc();
        } else {
            System.gc();
        }
        return file;
    }

}
