/*
 * Switches between a video source and an image source, both SourceFilters, and draws the camera
 * full frame when neither is enabled. Each child reports readiness through onSourceReady. That
 * method records the current and previous source and hands the previous one's texture to the new
 * one, so it slides out while the new one slides in. Lifecycle calls, playback controls and paths
 * are passed on to the children.
 */
package com.lanvitor.android.sdk.sclive.filter.ws;

import android.content.Context;

import com.lanvitor.android.sdk.sclive.audio.AudioInfo;
import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;

import java.nio.FloatBuffer;

public class SourceGroupFilter extends SourceFilter implements SourceFilter.OnSourceStateListener {

    public ImageSourceFilter mImageSource;

    public VideoSourceFilter mVideoSource;

    public VideoSourceFilter.AudioFrameCallback mAudioFrameCallback;
    public SourceFilter mCurrentSource;
    public SourceFilter mPreviousSource;

    @Override
    public boolean isFilterEnable() {
        // Enabled state comes only from the children; the group's own flag, set in the
        // SourceFilter constructor, is not consulted.
        return mVideoSource.isFilterEnable() || mImageSource.isFilterEnable();
    }

    public SourceGroupFilter(Context context) {
        super(context);
        mVideoSource = new VideoSourceFilter(mContext);
        mVideoSource.setAudioFrameCallback(new VideoSourceFilter.AudioFrameCallback() {
            @Override
            public void onAudioFrameAvailable(AudioInfo audioInfo) {
                // The field is read on every audio frame, so a callback set after construction
                // still receives audio.
                if (mAudioFrameCallback != null) {
                    mAudioFrameCallback.onAudioFrameAvailable(audioInfo);
                }
            }
        });
        mVideoSource.setSourceStateListener(this);

        mImageSource = new ImageSourceFilter(mContext);
        mImageSource.setSourceStateListener(this);
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {

        // Video wins when both sources are enabled.
        if (mVideoSource.isFilterEnable()) {
            mVideoSource.onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
        } else if (mImageSource.isFilterEnable()) {
            mImageSource.onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
        } else drawOriginCameraTexture(cameraTexture, targetFrameBuffer);
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        super.onInit(VWidth, VHeight);
        mVideoSource.onInit(VWidth, VHeight);
        mImageSource.onInit(VWidth, VHeight);

        sourceTexture.width = VWidth;
        sourceTexture.height = VHeight;

        oldTexture.width = VWidth;
        oldTexture.height = VHeight;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The children are destroyed with the group, and the image child also stops its load
        // thread.
        mVideoSource.onDestroy();
        mImageSource.onDestroy();
    }

    public void setAudioFrameCallback(VideoSourceFilter.AudioFrameCallback audioFrameCallback) {
        this.mAudioFrameCallback = audioFrameCallback;
    }

    public void setOnPreparedListener(MartletPlayerEngine.OnPreparedListener onPreparedListener) {
        mVideoSource.setOnPreparedListener(onPreparedListener);
    }

    public void setImagePath(String path) {
        mImageSource.setImagePath(path);
    }

    public void setVideoPath(String path) {
        mVideoSource.setVideoPath(path);
    }

    public void setVideoVolume(float volume) {
        mVideoSource.setVideoVolume(volume);
    }

    public void pause() {
        mVideoSource.pause();
    }

    public void resume() {
        mVideoSource.resume();
    }

    @Override
    public void onSourceReady(SourceFilter sourceFilter) {
        SourceFilter current = mCurrentSource;
        // A source that reports again, such as a second image replacing the first, is left to that
        // source, which swaps its own textures.
        if (sourceFilter != current) {
            mCurrentSource = sourceFilter;
            mPreviousSource = current;

            if (current != null) {
                sourceFilter.setOldTexture(current.getSourceTexture());
                // The previous source is disabled, so onDraw no longer picks it. Its picture lives
                // on only as the new source's old texture.
                mPreviousSource.hide();
            }
        }
    }
}
