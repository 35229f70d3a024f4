/*
 * Push-side settings: the push URL, a host and port, and a platform code, plus the title, start
 * time and liveId that updateBy copies from a PrevueInfo.
 */
package com.lanvitor.android.liveproducer.model;

import com.lanvitor.android.liveproducer.net.model.PrevueInfo;

import java.io.Serializable;

public class LivePushInfo implements Serializable {
    /**
     * 对应直播预告中的 liveId
     */
    public String liveId;

    /**
     * liveTitle、liveStartTime、liveId 由直播预告信息更新
     */
    public long liveStartTime;

    public String liveTitle;

    public String livePushUrl;

    public String mKwaiHost;
    public int mKwaiPort;

    public String platform;

    public void updateBy(PrevueInfo info) {
        this.liveId = info.liveId;
        this.liveTitle = info.title;
        this.liveStartTime = info.prevueBegainTime;
    }
}
