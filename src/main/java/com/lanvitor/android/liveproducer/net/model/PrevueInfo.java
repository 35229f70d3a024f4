/*
 * One entry returned by taobaoGetPrevueList: title, liveId and the prevue start time stored as a
 * long.
 */
package com.lanvitor.android.liveproducer.net.model;

public class PrevueInfo {
    /**
     * 标题
     */
    public String title;
    /**
     * 视频id
     */
    public String liveId;
    /**
     * 预告开始时间
     */
    public long prevueBegainTime;
}
