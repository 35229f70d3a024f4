/*
 * Plays a video file through MartletPlayerEngine and turns each decoded frame into a texture that
 * the SourceFilter base class draws. The constructor registers callbacks on the engine.
 * Preparation events are relayed to preparedListener and then reported to the source state
 * listener as ready, and audio frames go to audioFrameCallback. Size changes resize the off-screen
 * frame buffer and record the video's rotation, and each new frame is copied through imageFilter
 * into sourceTexture. onInit must run before frames arrive, since it creates imageFilter and opens
 * the engine; setVideoPath chooses what plays and onHideEnd drops it.
 */
package com.lanvitor.android.sdk.sclive.filter.ws;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.lanvitor.android.sdk.sclive.audio.AudioInfo;
import com.lanvitor.android.sdk.sclive.filter.base.IMartletBaseInputEngine;
import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;
import com.lanvitor.android.sdk.sclive.filter.sticker.GLImageFilter;
import com.lanvitor.android.sdk.sclive.filter.sticker.GLImageOESInputFilter;
import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;
import com.lanvitor.android.sdk.sclive.utils.TextureRotationUtils;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * Video file frames to texture.
 */
public class VideoSourceFilter extends SourceFilter {
  public MartletPlayerEngine playerEngine;
  public String videoPath;

  /**
   * Optional outside listener; the engine listener set in the constructor forwards to it after a
   * null check, so it may be set or replaced at any time.
   */
  public MartletPlayerEngine.OnPreparedListener preparedListener;

  public VideoSourceFilter(Context context) {
    super(context);
    playerEngine = new MartletPlayerEngine(context, null);
    playerEngine.setOnPreparedListener(new MartletPlayerEngine.OnPreparedListener() {
      @Override public void onPrepareStart() {
        if (preparedListener != null) preparedListener.onPrepareStart();
      }

      @Override public void onPrepared() {
        if (preparedListener != null) preparedListener.onPrepared();
        // Readiness is reported to the source state listener only after the outside listener has
        // seen onPrepared.
        if (mSourceStateListener != null) mSourceStateListener.onSourceReady(VideoSourceFilter.this);
      }
    });
    playerEngine.addOnInputEngineCallback(new IMartletBaseInputEngine.OnInputEngineCallback() {

      @Override
      public void onAudioFrameAvailable(AudioInfo audioInfo) {
        if (audioFrameCallback != null) audioFrameCallback.onAudioFrameAvailable(audioInfo);
      }

      @Override
      public void onInputSizeChanged(int width, int height) {
        // Resizes the off-screen target to the decoded frame size; imageFilter exists only after
        // onInit has run.
        imageFilter.initFrameBuffer(width, height);
        // Reset first so that a video without rotation metadata, or an empty path, does not keep
        // the previous video's rotation.
        sourceTexture.rotation = 0;
        if (!TextUtils.isEmpty(videoPath)) {
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          retriever.setDataSource(videoPath);
          String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
          // The metadata value is the rotation in degrees as text, so "90" gives a rotation of 90.
          if (!TextUtils.isEmpty(rotation)) sourceTexture.rotation = Integer.parseInt(rotation);
          try {
            retriever.release();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        sourceTexture.width = width;
        sourceTexture.height = height;
      }

      @Override public void onFrameAvailable(int texture, float[] matrix) {
        // A new frame starts fading out the previous source, and starts fading in the new one
        // while sourceTexture is not yet valid; the isActive checks keep the animations from
        // restarting on every frame.
        if (oldTexture.isVaild() && !oldHideAnimation.isActive()) {
          oldHideAnimation.start();
        }
        if (!sourceTexture.isVaild() && !sourceShowAnimation.isActive()) {
          sourceShowAnimation.start();
        }
        // skip off-screen rendering while onDraw is in progress
        if (!drawing) {
          // Renders the external OES texture into imageFilter's frame buffer using the base-class
          // vertices and default texture coordinates; the returned frame-buffer texture id becomes
          // sourceTexture's id.
          sourceTexture.textureId = imageFilter.drawFrameBuffer(texture, mVertexBuffer, textureVertexBuffer);
        }
      }
    });
  }

  //------------------------//
  // -- public methods -- //
  //------------------------//
  @Override
  public void setOldTexture(TextureWrap newImage) {
    oldTexture.update(newImage);
  }

  public void setVideoVolume(float volume) {
    playerEngine.setVolume(volume);
  }

  public void setOnPreparedListener(MartletPlayerEngine.OnPreparedListener preparedListener) {
    this.preparedListener = preparedListener;
  }

  public void setVideoPath(String path) {
    this.videoPath = path;
    playerEngine.setDataSource(videoPath);
    // A null or empty path disables the filter, and the texture from the previous video is
    // cleared.
    setFilterEnable(!TextUtils.isEmpty(videoPath));
    sourceTexture.clear();
  }

  public void pause() {
    playerEngine.pause();
  }

  public void resume() {
    playerEngine.resume();
  }

  //------------------------//
  // -- override methods -- //
  //------------------------//
  public GLImageFilter imageFilter;

  /**
   * Default texture coordinates used when copying each frame; mVertexBuffer from the base class
   * supplies the positions.
   */
  public FloatBuffer textureVertexBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);

  @Override public void onInit(int frameWidth, int frameHeight) {
    super.onInit(frameWidth, frameHeight);
    imageFilter = new GLImageOESInputFilter(mContext);
    // Opened after imageFilter is created, because the engine's size and frame callbacks use it.
    playerEngine.open();
  }

  public boolean drawing;

  @Override public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textureBuffer) {
    // Set around the base draw so that onFrameAvailable skips writing sourceTexture while it is
    // being drawn.
    drawing = true;
    super.onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textureBuffer);
    drawing = false;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Base teardown runs first, then the engine is released.
    playerEngine.release();
  }

  @Override public void onHideEnd() {
    super.onHideEnd();
    // Once hiding finishes, the source is dropped completely: the path, the engine's data source
    // and the texture.
    videoPath = null;
    playerEngine.setDataSource(null);
    sourceTexture.clear();
  }

  public interface AudioFrameCallback {
    void onAudioFrameAvailable(AudioInfo audioInfo);
  }

  public AudioFrameCallback audioFrameCallback;

  public void setAudioFrameCallback(AudioFrameCallback callback) {
    this.audioFrameCallback = callback;
  }
}
