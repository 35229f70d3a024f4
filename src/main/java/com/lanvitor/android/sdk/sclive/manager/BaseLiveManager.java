/*
 * Shared base for live-streaming managers. It holds the context, the chosen video quality, a
 * synchronized audio frame cache, sticker settings and an optional outside state listener, while
 * subclasses supply the camera, source and streaming operations. As a
 * StreamingStateChangedListener, it handles streaming states itself, starting the stream on READY
 * and emptying the audio cache on CONNECTING. It then forwards every state to the outside
 * listener.
 */
package com.lanvitor.android.sdk.sclive.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanvitor.android.sdk.sclive.audio.AudioInfo;
import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;
import com.lanvitor.android.sdk.sclive.listener.StreamingStateChangedListener;
import com.lanvitor.android.sdk.sclive.stream.LiveProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseLiveManager implements StreamingStateChangedListener {
  public Context mContext;

  /**
   * Kept when the one-argument constructor is used; the two-argument constructor replaces it.
   */
  public int mVideoQuality = LiveProfile.QUALITY_HIGH;

  /**
   * Wrapped with Collections.synchronizedList, so single calls such as clear are synchronized, but
   * iterating still requires holding the list's lock.
   */
  public List<AudioInfo> mAudioCache;
  public StreamingStateChangedListener mStreamingStateChangedListener;
  public Bitmap mStickerBitmap;
  public int stickerMarginTop;

  public BaseLiveManager(Context context) {
    this.mContext = context;
    this.mAudioCache = Collections.synchronizedList(new ArrayList<AudioInfo>());
  }

  public BaseLiveManager(Context context, int quality) {
    this.mContext = context;
    this.mVideoQuality = quality;
    this.mAudioCache = Collections.synchronizedList(new ArrayList<AudioInfo>());
  }

  public abstract void destroy();

  public abstract void startStreaming();

  public abstract void setImagePath(String source);

  public abstract void setVideoPath(String path);

  public abstract void pause();

  public abstract void resume();

  /**
   * Does nothing here; subclasses that play video can override it.
   */
  public void setOnPreparedListener(MartletPlayerEngine.OnPreparedListener listener) {

  }

  public abstract void toggleCamera();

  public abstract void setMicVolume(float volume);

  public abstract void setVideoVolume(float volume);

  public abstract void showSticker(boolean show);

  public void setStreamingStateChangedListener(StreamingStateChangedListener listener) {
    this.mStreamingStateChangedListener = listener;
  }

  public void clearSource() {
    // Passing null to both setters resets the image and video sources; how null is handled is up
    // to each subclass.
    setImagePath(null);
    setVideoPath(null);
  }

  // callbacks
  @Override public void onStateChanged(StreamingState state) {
    switch (state) {
      case PREPARING:
        Log.e("SCLiveManager", "PREPARING");
        break;
      case READY:
        Log.e("SCLiveManager", "READY");
        // Streaming starts automatically at READY through the subclass's startStreaming.
        startStreaming();
        break;
      case CONNECTING:
        // Audio cached from an earlier session is dropped whenever a connection attempt begins.
        mAudioCache.clear();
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
      // Camera switches are not logged, but they are still forwarded below.
      case CAMERA_SWITCHED:
        break;
      default:
        Log.e("SCLiveManager", state.name());
        break;
    }
    // Forwarding comes after the manager's own handling, so the outside listener sees READY only
    // after startStreaming has been called.
    if (mStreamingStateChangedListener != null) {
      mStreamingStateChangedListener.onStateChanged(state);
    }
  }

  public void setStickerBitmap(Bitmap sticker) {
    this.mStickerBitmap = sticker;
  }

  public void setStickerMarginTop(int top) {
    this.stickerMarginTop = top;
  }
}
