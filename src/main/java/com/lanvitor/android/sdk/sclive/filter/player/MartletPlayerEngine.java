/*
 * Plays media with PLMediaPlayer and feeds it into the input engine pipeline. doOpen runs on the
 * engine thread. It builds an EGL window surface on the base class's input SurfaceTexture using
 * the captured context, then creates a second OES texture whose SurfaceTexture receives decoded
 * video. Each new frame is latched and reported through the callback with its transform matrix.
 * Decoded audio is copied into AudioInfo objects and reported the same way. setDataSource replaces
 * the player, and savedPosition carries the playback position across replacements so the same path
 * resumes where it stopped.
 */
package com.lanvitor.android.sdk.sclive.filter.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnAudioFrameListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.lanvitor.android.sdk.sclive.audio.AudioInfo;
import com.lanvitor.android.sdk.sclive.filter.base.MartletBaseInputEngine;
import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;

import java.io.IOException;

public class MartletPlayerEngine extends MartletBaseInputEngine implements IMartletPlayerEngine {

    public final Context     context;

    public int               textureId;

    /**
     * Set in releasePlayer and sought to in onPrepared when it is non-zero. It is reset to 0 when
     * the path changes or is empty.
     */
    public long              savedPosition;
    /**
     * Kept so that players created later start at the last volume set.
     */
    public float             volume             = 1.0f;
    public String            dataSource;

    // 纹理坐标变换矩阵
    public final float[]     transformMatrix    = new float[16];

    public SurfaceTexture    surfaceTexture;

    // 播放器的回调监听接口
    public OnPreparedListener preparedListener;

    public WindowSurface      windowSurface;

    public PLMediaPlayer     mediaPlayer;

    public interface OnPreparedListener {

        void onPrepareStart();

        void onPrepared();
    }

    public MartletPlayerEngine(Context context, MartletPlayerParam param) {
        super("martlet-player-input");
        this.context = context;
    }

    @Override public void doOpen(SurfaceTexture inputSurfaceTexture) {

        windowSurface = new WindowSurface(new Surface(inputSurfaceTexture), true);
        windowSurface.initEGL(mEglContext, true, false);
        // The EGL context must be current on this thread before initTexture issues its GL calls.
        windowSurface.makeCurrent();

        initTexture();
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override public void release() {
        // The player is released on the caller's thread right away, which saves its position. GL
        // resources are freed later on the engine thread.
        releasePlayer();
        super.release();
    }

    /**
     * Runs on the engine thread, where the context made current in doOpen can delete the texture.
     */
    @Override public void doRelease() {
        // The texture is deleted before windowSurface is released, while the context made current
        // on it is still in place.
        super.doRelease();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
    }

    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override public void setDataSource(String videoPath) {
        // Example: while path A plays at position 12000, calling again with A saves 12000 in
        // releasePlayer, and the new player seeks there once prepared. Passing B instead resets
        // savedPosition to 0.
        if (mediaPlayer != null) { // 阻止连续播放音频
            releasePlayer();
        }

        if (!TextUtils.isEmpty(videoPath)) { // 不为空才需要创建播放器或者准备
            initPlayer();
            try {
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepareAsync();

                if (preparedListener != null) { // 传递出准备开始的状态
                    preparedListener.onPrepareStart();
                }
            } catch (IOException e) {
                // On failure the error is only printed, and dataSource is still updated below.
                e.printStackTrace();
            }
            if (!videoPath.equals(dataSource)) {
                savedPosition = 0;
            }
            dataSource = videoPath;
        } else { // dataSource为空时，savedPosition一定是从头开始
            // With an empty path no new player is created, and the old one has already been
            // released above.
            savedPosition = 0;
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    // 初始化播放器
    public final void initPlayer() {
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 1);
        options.setInteger("timeout", 5000);
        options.setInteger("log-level", 0); // 设置日志等级
        options.setInteger("audio-data-callback", 1);

        mediaPlayer = new PLMediaPlayer(context, options);

        // surfaceTexture comes from initTexture; a player made before doOpen gets it there.
        if (surfaceTexture != null) {
            mediaPlayer.setSurface(new Surface(surfaceTexture));
        }

        // 设置准备完毕播放的回调 并 seek到指定时间
        mediaPlayer.setOnPreparedListener(new PLOnPreparedListener() {
            @Override public void onPrepared(int preparedTime) {
                // Playback starts before the seek, and a seek happens only when savedPosition is
                // non-zero.
                mediaPlayer.start();
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }

                if (savedPosition != 0) {
                    mediaPlayer.seekTo(savedPosition);
                }
            }
        });
        // 设置视频大小变化监听
        mediaPlayer.setOnVideoSizeChangedListener(new PLOnVideoSizeChangedListener() {
            @Override public void onVideoSizeChanged(final int width, final int height) {
                // Posted to the engine handler so that the size callback runs on the engine
                // thread.
                engineHandler.post(new Runnable() {
                    @Override public void run() {
                        if (mInputCallback != null) {
                            mInputCallback.onInputSizeChanged(width, height);
                        }
                    }
                });
            }
        });

        // 播放器信息
        mediaPlayer.setOnInfoListener(new PLOnInfoListener() {
            @Override public void onInfo(int what, int extra) {

            }
        });

        // 播放器出错事件 监听
        mediaPlayer.setOnErrorListener(new PLOnErrorListener() {
            @Override public boolean onError(int code) {
                switch (code) {
                    // Code -3 triggers a fresh prepareAsync on the same player, and every other
                    // code falls through with no action.
                    case -3 :
                        mediaPlayer.prepareAsync();
                        break;
                }
                return false;
            }
        });

        // 完成事件 重复播放
        mediaPlayer.setOnCompletionListener(new PLOnCompletionListener() {
            @Override public void onCompletion() {
                // Restarting on completion makes playback loop.
                mediaPlayer.start();
            }
        });

        // 音频帧
        mediaPlayer.setOnAudioFrameListener(new PLOnAudioFrameListener() {
            @Override public void onAudioFrameAvailable(byte[] data, int size, int samplerate, int channel, int datawidth, long timestamp) {
                if (mInputCallback != null) { // 将播放的音频复制出来给 发布进程用
                    // Copies exactly size bytes, so AudioInfo.data.length equals size.
                    // SCAudioMixer.mix uses data.length as the frame length.
                    byte[] audioData = new byte[size];
                    System.arraycopy(data, 0, audioData, 0, size);
                    AudioInfo audioInfo = new AudioInfo(audioData, size, samplerate, channel, datawidth, timestamp);
                    mInputCallback.onAudioFrameAvailable(audioInfo);
                }
            }
        });

        // 设置声音的大小
        mediaPlayer.setVolume(volume, volume);
    }

    // 创建输入的纹理
    public final void initTexture() {
        // Runs in doOpen on the engine thread, so that thread's looper receives this
        // SurfaceTexture's frame callbacks, with doOpen's context current for updateTexImage.
        textureId = OpenGLUtils.createOESTexture();
        surfaceTexture = new SurfaceTexture(textureId);

        // 设置当有新内容被刷新时的回调接口
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                Log.i("MartletPlayerEngineV2", "onFrameAvailable()");
                try {
                    // The newest frame must be latched into textureId before the matrix is read,
                    // since the matrix belongs to the latched frame.
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(transformMatrix);
                    if (mInputCallback != null) {
                        mInputCallback.onFrameAvailable(textureId, transformMatrix);
                    }
                } catch (Exception e) {
                    // When latching fails, the failure is logged and that frame is skipped.
                    e.printStackTrace();
                    Log.i("MartletPlayerEngineV2", "updateTexImage fail");
                }
            }
        });
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(new Surface(surfaceTexture));
        }
    }

    // 销毁播放器
    public final void releasePlayer() {
        if (mediaPlayer != null) {
            // The position is read before stop and release, so setDataSource can resume the same
            // path from there.
            savedPosition = mediaPlayer.getCurrentPosition();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static MartletPlayerEngine create(Context context, MartletPlayerParam param) {

        return new MartletPlayerEngine(context, param);
    }
}
