package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for part of the Qiniu streaming SDK (not served by any registry; its native libraries
 * need a device and a licence): the types SCLiveManager uses. See MediaStreamingManager.
 */
public enum AVCodecType {
    SW_VIDEO_WITH_SW_AUDIO_CODEC,
    HW_VIDEO_WITH_HW_AUDIO_CODEC,
    HW_VIDEO_SURFACE_AS_INPUT_WITH_HW_AUDIO_CODEC,
    HW_VIDEO_SURFACE_AS_INPUT_WITH_SW_AUDIO_CODEC
}
