/*
 * Pushes a live stream in which the camera picture is combined with an optional image or video and
 * a sticker, and the microphone audio is mixed with the video's audio. init creates the player
 * engine and prepares a MediaStreamingManager with this object as its state, status, audio-source,
 * session and surface-texture callback; the READY state then starts the push. On the surface
 * callbacks, onSurfaceCreated builds three filters, opens the player and reapplies stored
 * settings, and onDrawFrame runs each camera texture through cameraFilter and then liveFilter. The
 * player's callback hands video textures to liveFilter, gated by frameReady, and queues decoded
 * audio in audioInfos, which onAudioSourceAvailable drains into the mixer. Setters keep the image,
 * video and sticker choices in fields so applyState can restore them on a newly built liveFilter.
 */
package com.lanvitor.android.sdk.sclive;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.AudioSourceCallback;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.StreamStatusCallback;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.SurfaceTextureCallback;
import com.lanvitor.android.sdk.sclive.audio.AudioInfo;
import com.lanvitor.android.sdk.sclive.audio.SCAudioMixer;
import com.lanvitor.android.sdk.sclive.filter.base.IMartletBaseInputEngine;
import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;
import com.lanvitor.android.sdk.sclive.filter.sticker.GLImageFilter;
import com.lanvitor.android.sdk.sclive.filter.sticker.GLImageOESInputFilter;
import com.lanvitor.android.sdk.sclive.filter.sticker.LiveFilter;
import com.lanvitor.android.sdk.sclive.stream.LiveProfile;
import com.lanvitor.android.sdk.sclive.utils.ImageUtil;
import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;
import com.lanvitor.android.sdk.sclive.utils.TextureRotationUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SCLiveManager implements StreamingStateChangedListener,
        StreamStatusCallback,
        AudioSourceCallback,
        StreamingSessionListener,
        SurfaceTextureCallback {
    public Context context;

    /**
     * Starts front-facing and is flipped only when the manager reports CAMERA_SWITCHED, not in
     * toggleCamera, so it follows the camera actually in use.
     */
    public int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public MediaStreamingManager streamingManager;

    public GLImageFilter cameraFilter;

    public LiveFilter liveFilter;

    public GLImageFilter videoFilter;

    public MartletPlayerEngine playerEngine;

    /**
     * Kept here because liveFilter receives the bitmap and margin only in applyState, after a
     * surface is created.
     */
    public Bitmap stickerBitmap;
    public int stickerMarginTop;

    public String imagePath;

    public boolean stickerShown;

    public String videoPath;
    /**
     * Read from the video file's rotation metadata in setVideoPath and passed to liveFilter in
     * onInputSizeChanged; 0 when there is no video or no rotation tag.
     */
    public int    videoRotation;

    public SCAudioMixer audioMixer = new SCAudioMixer();

    public StreamingStateChangedListener streamingStateListener;

    public int quality = LiveProfile.QUALITY_HIGH;

    /**
     * Filled by the player's audio callback and read or cleared by onAudioSourceAvailable and on
     * CONNECTING, so access goes through a synchronized list.
     */
    public List<AudioInfo> audioInfos = Collections.synchronizedList(new ArrayList<AudioInfo>());

    /**
     * Set after each camera frame is drawn and cleared once a video frame is copied, so at most
     * one video frame is drawn per camera frame and video frames arriving in between are skipped.
     */
    public boolean frameReady = false;

    public SCLiveManager(Context context) {
        this.context = context;
    }

    public SCLiveManager(Context context, int quality) {
        this.context = context;
        this.quality = quality;
    }

    /**
     * 初始化播放器和推流器
     */
    public void init(GLSurfaceView glSurfaceView, String pushUrl) {
        // The player must exist before the surface is created, because initFilters and
        // onSurfaceCreated call into it; callers set its listener even when the URL is refused.
        initPlayer();
        try {
            StreamingProfile profile = new StreamingProfile();

            profile.setVideoQuality(11)
                    .setAudioQuality(11)
                    .setEncodingSizeLevel(2)
                    .setEncoderRCMode(StreamingProfile.EncoderRCModes.QUALITY_PRIORITY)
                    .setPublishUrl(pushUrl);
            // Only medium quality replaces the presets above with an explicit profile.
            if (quality == LiveProfile.QUALITY_MEDIUM) {
                // Here the video bitrate works out to 400 * 1024 = 409,600 and the audio to 44100
                // Hz at 48 * 1024 = 49,152.
                StreamingProfile.VideoProfile videoProfile = new StreamingProfile.VideoProfile(20, 400 * 1024, 80, true);
                StreamingProfile.AudioProfile audioProfile = new StreamingProfile.AudioProfile(44100, 48 * 1024);
                profile.setAVProfile(new StreamingProfile.AVProfile(videoProfile, audioProfile));
            }

            CameraStreamingSetting cameraSetting = new CameraStreamingSetting();
            cameraSetting.setCameraId(cameraId)
                    .setContinuousFocusModeEnabled(true)
                    .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.MEDIUM)
                    .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

            streamingManager = new MediaStreamingManager(context, glSurfaceView, AVCodecType.HW_VIDEO_SURFACE_AS_INPUT_WITH_HW_AUDIO_CODEC);
            streamingManager.prepare(cameraSetting, null, null, profile);
            // These listeners route state changes, session events, status, microphone buffers and
            // surface-texture drawing back into this object.
            streamingManager.setStreamingStateListener(this);
            streamingManager.setStreamingSessionListener(this);
            streamingManager.setStreamStatusCallback(this);
            streamingManager.setAudioSourceCallback(this);
            streamingManager.setSurfaceTextureCallback(this);

        } catch (URISyntaxException e) {
            // If the URL is refused before the manager is built, streamingManager stays null and
            // resume, pause, startStreaming and toggleCamera do nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChanged(StreamingState streamingState, Object extra) {
        switch (streamingState) {
            case PREPARING:
                Log.e("SCLiveManager", "PREPARING");
                break;
            case READY:
                Log.e("SCLiveManager", "READY");
                // The push begins automatically once the manager is ready, so callers need not
                // call startStreaming.
                startStreaming();
                break;
            case CONNECTING:
                // Queued video audio is dropped on connecting so entries from before the
                // connection are not mixed in.
                audioInfos.clear();
                Log.e("SCLiveManager", "连接中");
                break;
            case STREAMING:
                Log.e("SCLiveManager", "推流中");
                break;
            case SHUTDOWN:
                Log.e("SCLiveManager", "直播中断");
                break;
            case IOERROR:
                Log.e("SCLiveManager", "网络连接失败");
                break;
            case OPEN_CAMERA_FAIL:
                Log.e("SCLiveManager", "摄像头打开失败");
                break;
            case DISCONNECTED:
                Log.e("SCLiveManager", "已经断开连接");
                break;
            case TORCH_INFO:
                Log.e("SCLiveManager", "开启闪光灯");
                break;
            case CAMERA_SWITCHED:
                cameraId = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                // liveFilter is told which way the camera now faces, matching what applyState sets
                // on a new surface.
                liveFilter.setCameraChanged(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
                break;

            default:
                Log.e("SCLiveManager", streamingState.name());
                break;
        }

        // The outside listener sees every state after the internal handling, including READY after
        // the push thread has been started.
        if (streamingStateListener != null) {
            streamingStateListener.onStateChanged(streamingState, extra);
        }
    }

    public void resume() {
        if (streamingManager != null) {
            streamingManager.resume();
        }
    }

    public void pause() {
        if (streamingManager != null) {
            streamingManager.pause();
        }
    }

    public void destroy() {
        if (playerEngine != null) {
            playerEngine.release();
        }

        if (streamingManager != null) {
            streamingManager.destroy();
        }

        if (audioMixer != null) {
            audioMixer.destroy();
        }
    }

    /**
     * 开始推流
     */
    public void startStreaming() {
        // The call runs on a fresh thread, so onStateChanged returns without waiting for the
        // manager to start pushing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("SCLiveManager", "startStreaming()");
                if (streamingManager != null) {
                    streamingManager.startStreaming();
                }
            }
        }).start();
    }

    public void toggleCamera() {
        if (streamingManager != null) {
            // The player is released before the switch; in this class only onSurfaceCreated opens
            // it again.
            playerEngine.release();
            streamingManager.switchCamera();
        }
    }

    @Override
    public void notifyStreamStatusChanged(StreamingProfile.StreamStatus streamStatus) {

    }

    @Override
    public boolean onRecordAudioFailedHandled(int i) {
        return false;
    }

    @Override
    public boolean onRestartStreamingHandled(int i) {
        return false;
    }

    @Override
    public Camera.Size onPreviewSizeSelected(List<Camera.Size> list) {
        return null;
    }

    @Override
    public int onPreviewFpsSelected(List<int[]> list) {
        return -1;
    }

    public void setMicVolume(float volume) {
        audioMixer.setVolume(volume);
    }

    public void setVideoVolume(float volume) {
        if (playerEngine != null) {
            playerEngine.setVolume(volume);
        }
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long timeStamp, boolean isEof) {
        // Up to 8 * 5 = 40 queued entries are kept; at 41 the queue is cleared and this buffer
        // takes the microphone-only path.
        int cachedAudioInfoCount = audioInfos.size();

        if (cachedAudioInfoCount > 8 * 5) {
            audioInfos.clear();
            cachedAudioInfoCount = 0;
        }

        // With video audio queued, the mixer is initialised from the first entry's sample rate,
        // channels and width, then mixes the microphone buffer with the queue; otherwise only the
        // microphone level is adjusted.
        if (cachedAudioInfoCount > 0) {
            AudioInfo audioInfo = audioInfos.get(0);
            audioMixer.init(audioInfo.samplerate, audioInfo.channels, audioInfo.datawidth);
            audioMixer.mix(byteBuffer, audioInfos);
        } else {
            audioMixer.adjustMic(byteBuffer);
        }
    }

    public FloatBuffer textureVertexBuffer;
    public FloatBuffer cubeVertexBuffer;

    @Override
    public void onSurfaceCreated() {
        // Built once per surface and shared by all three filters' drawFrameBuffer calls.
        cubeVertexBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices);
        textureVertexBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);

        // Filters must exist before the player opens, because its callback draws into videoFilter
        // and liveFilter, and applyState needs liveFilter.
        initFilters();
        playerEngine.open();
        applyState();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Both frame buffers follow the surface size; videoFilter is sized to the video instead,
        // in onInputSizeChanged.
        cameraFilter.initFrameBuffer(width, height);
        liveFilter.initFrameBuffer(width, height);
    }

    @Override
    public void onSurfaceDestroyed() {
        // The stored paths, sticker and camera id stay in their fields, so the next
        // onSurfaceCreated can restore them through applyState.
        if (playerEngine != null) {
            playerEngine.release();
        }

        if (liveFilter != null) {
            liveFilter.release();
        }

        if (cameraFilter != null) {
            cameraFilter.release();
        }

        if (videoFilter != null) {
            videoFilter.release();
        }
    }

    @Override
    public int onDrawFrame(int texId, int width, int height, float[] floats) {
        // The camera texture is drawn into cameraFilter's buffer, that result into liveFilter's,
        // and liveFilter's texture is returned to the streaming manager.
        int newTextureId = cameraFilter.drawFrameBuffer(texId, cubeVertexBuffer, textureVertexBuffer);
        newTextureId = liveFilter.drawFrameBuffer(newTextureId, cubeVertexBuffer, textureVertexBuffer);
        // Opens the gate for the next video frame in the player callback.
        frameReady = true;
        return newTextureId;
    }

    public void setStickerBitmap(Bitmap stickerBitmap) {
        // Only stored; liveFilter gets the bitmap when applyState runs on the next created
        // surface.
        this.stickerBitmap = stickerBitmap;
    }

    public void setStickerMarginTop(int stickerMarginTop) {
        this.stickerMarginTop = stickerMarginTop;

        if (liveFilter != null) {
            liveFilter.setStickerMarginTop(stickerMarginTop);
        }
    }

    public void showSticker(boolean show) {
        this.stickerShown = show;
        if (liveFilter != null) {
            liveFilter.setStickerShow(show);
        }
    }

    /**
     * 设置视频流
     */
    public void setVideoPath(String videoPath) {
        // Does nothing until init has created the player.
        if (playerEngine == null) {
            return;
        }

        // The shrink runs when a video is set while neither source was set before this call.
        if (!TextUtils.isEmpty(videoPath) && TextUtils.isEmpty(this.videoPath) && TextUtils.isEmpty(imagePath)) {
            liveFilter.activeCameraShrinkAnimation();
        }

        if (!TextUtils.isEmpty(videoPath)) {
            // The rotation tag is parsed as an integer, for example "90" gives 90; a missing tag
            // gives 0.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String degree = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(degree)) {
                videoRotation = Integer.parseInt(degree);
            } else {
                videoRotation = 0;
            }
        } else {
            videoRotation = 0;
        }

        // The field is updated before the player gets the new source, and an empty path also
        // clears the video texture in liveFilter.
        this.videoPath = videoPath;
        playerEngine.setDataSource(videoPath);

        if (TextUtils.isEmpty(this.videoPath)) {
            liveFilter.clearVideoTexture();
        }

        // Image and video sources are exclusive; setting a video drops the stored image path.
        if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(this.videoPath)) {
            imagePath = null;
        }
    }

    public void setImagePath(String imagePath) {
        // Before a surface exists the call returns without storing the path.
        if (liveFilter == null) {
            return;
        }

        // The shrink animation runs when an image is set while neither an image nor a video was
        // set before this call.
        if (!TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(videoPath) && TextUtils.isEmpty(this.imagePath)) {
            liveFilter.activeCameraShrinkAnimation();
        }

        this.imagePath = imagePath;

        if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(videoPath)) {
            videoPath = null;
            // Setting an image drops the video and gives the player a null source.
            playerEngine.setDataSource(null);
        }

        // Runs for an empty path as well, as clearSource does when it resets the image.
        liveFilter.setSourceBitmap(ImageUtil.loadBitmap(imagePath, 720, 1280));
    }

    public void clearSource() {
        // Both sources are cleared before the magnify animation is started on liveFilter.
        setImagePath(null);
        setVideoPath(null);

        if (liveFilter != null) {
            liveFilter.activeCameraMagnifyAnimation();
        }
    }

    public void setOnPreparedListener(MartletPlayerEngine.OnPreparedListener onPreparedListener) {
        playerEngine.setOnPreparedListener(onPreparedListener);
    }

    public void setStreamingStateChangedListener(StreamingStateChangedListener listener) {
        this.streamingStateListener = listener;
    }

    public final void initPlayer() {
        playerEngine = MartletPlayerEngine.create(context, null);
    }

    public final void applyState() {
        // Reapplies stored state to a newly built liveFilter.
        liveFilter.setCameraChanged(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);

        if (!TextUtils.isEmpty(imagePath)) {
            // Calling the setters again with the stored values skips the shrink animation, because
            // their fields are already non-empty, for example this.imagePath equals the argument.
            setImagePath(imagePath);
        }

        if (stickerBitmap != null) {
            liveFilter.setStickerBitmap(stickerBitmap);
            liveFilter.setStickerMarginTop(stickerMarginTop);
        }
        liveFilter.setStickerShow(stickerShown);

        if (!TextUtils.isEmpty(videoPath)) {
            // At most one of the two setters applies, since the setters keep image and video
            // exclusive.
            setVideoPath(videoPath);
        }
    }

    public final void initFilters() {
        cameraFilter = new GLImageOESInputFilter(context);
        liveFilter = new LiveFilter(context);
        videoFilter = new GLImageOESInputFilter(context);

        playerEngine.addOnInputEngineCallback(new IMartletBaseInputEngine.OnInputEngineCallback() {
            @Override
            public void onAudioFrameAvailable(AudioInfo audioInfo) {
                audioInfos.add(audioInfo);
            }

            @Override
            public void onFrameAvailable(int texId, float[] matrix) {
                // Only the first video frame after each camera frame is copied into videoFilter
                // and handed to liveFilter.
                if (frameReady) {
                    texId = videoFilter.drawFrameBuffer(texId, cubeVertexBuffer, textureVertexBuffer);
                    liveFilter.setVideoTexture(texId);
                    frameReady = false;
                }
            }

            @Override
            public void onInputSizeChanged(int width, int height) {
                // The video filter is resized to the video's own size, and liveFilter gets that
                // size with the rotation read in setVideoPath.
                videoFilter.onInputSizeChanged(width, height);
                videoFilter.initFrameBuffer(width, height);
                liveFilter.setVideoTextureInfo(width, height, videoRotation);
            }
        });
    }
}
