/*
 * Single callback that reports push-stream state as an enum value. The enum mixes connection
 * states with camera-related values such as TORCH_INFO and CAMERA_SWITCHED.
 */
package com.lanvitor.android.sdk.sclive.listener;

/**
 * State of the live push, as the managers report it to the screen.
 */
public interface StreamingStateChangedListener {

    void onStateChanged(StreamingState state);

    enum StreamingState {
        PREPARING,
        READY,
        CONNECTING,
        STREAMING,
        SHUTDOWN,
        IOERROR,
        OPEN_CAMERA_FAIL,
        DISCONNECTED,
        TORCH_INFO,
        CAMERA_SWITCHED
    }
}
