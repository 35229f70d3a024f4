/*
 * The contract for input sources. open and release drive the lifecycle, and a registered callback
 * receives size changes, OES texture frames with their transform matrix, and audio frames.
 */
package com.lanvitor.android.sdk.sclive.filter.base;

import com.lanvitor.android.sdk.sclive.audio.AudioInfo;

/**
 * Desc: 采集引擎的抽象类，所有地采集引擎都需要实现此接口，并且实现@MartletBaseInputEngine的约束代码 <br/>
 * <ol>
 *     <li>
 *         如果有和OpenGL在同一线程交互的需求，请见@MartletBaseInputEngine说明
 *     </li>
 * </ol>
 */
public interface IMartletBaseInputEngine {


    // 给其他模块使用的回调
    public interface OnInputEngineCallback {
        void onInputSizeChanged(int width, int height);

        void onFrameAvailable(int inputTextureId, float[] transformMatrix);

        void onAudioFrameAvailable(AudioInfo info);
    }

    void open();

    void release();

    void addOnInputEngineCallback(OnInputEngineCallback callback);
}
