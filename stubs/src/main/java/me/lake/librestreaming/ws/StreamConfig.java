package me.lake.librestreaming.ws;

import android.content.Context;

import me.lake.librestreaming.model.RESConfig;

/**
 * Stand-in of librestreaming's StreamConfig (see RESClient): the options as a RESConfig.
 */
public class StreamConfig {

    public static RESConfig build(Context context, StreamAVOption option) {
        RESConfig config = new RESConfig();
        config.rtmpAddr = option.streamUrl;
        config.targetVideoWidth = option.videoWidth;
        config.targetVideoHeight = option.videoHeight;
        config.bitRate = option.videoBitrate;
        config.videoFPS = option.videoFramerate;
        config.videoGOP = option.videoGOP;
        config.defaultCamera = option.cameraIndex;
        return config;
    }
}
