/*
 * Reply to startPush. Its liveStreamId is the value checkLiveStatus takes, alongside the RTMP push
 * URL, socket host-port strings and userId.
 */
package com.lanvitor.android.liveproducer.net.model;

import java.util.List;

public class KwaiPushInfo {
    public String liveStreamId;
    public String pushRtmpUrl;
    /**
     * 短连接
     */
    public List<String> socketHostPorts;
    public String userId;
}
