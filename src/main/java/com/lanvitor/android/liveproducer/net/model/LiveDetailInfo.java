/*
 * Result of taobaoLiveUrlParse: a live id, a status integer and a list of LiveUrlInfo entries.
 */
package com.lanvitor.android.liveproducer.net.model;

import java.util.List;

public class LiveDetailInfo {
    /**
     * 视频id
     */
    public String liveId;
    public List<LiveUrlInfo> list;
    public int status;

    /**
     * One entry per definition, holding its name and code level plus separate HLS, FLV and RTMP
     * URLs for the same stream.
     */
    public static final class LiveUrlInfo {
        public String hlsUrl;
        public String definition;
        public String name;
        public String codeLevel;
        public String flvUrl;
        public String rtmpUrl;
    }
}
