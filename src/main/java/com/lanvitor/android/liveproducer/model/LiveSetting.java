/*
 * Aggregate of all live settings, with each part created eagerly so that a new instance has no
 * null members.
 */
package com.lanvitor.android.liveproducer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveSetting implements Serializable {
    public LivePushInfo pushInfo = new LivePushInfo();
    public LivePullInfo pullInfo = new LivePullInfo();
    public LiveChartlet chartlet = new LiveChartlet();
    public List<MediaInfo> videos = new ArrayList<>();
    public List<MediaInfo> images = new ArrayList<>();

    /**
     * 封面
     */
    public LiveRoomInfo roomInfo = new LiveRoomInfo();

    /**
     * Replaces each null part with a new empty one and keeps every non-null part, so afterwards
     * all six members can be used without null checks.
     */
    public void init() {
        if (pushInfo == null) {
            pushInfo = new LivePushInfo();
        }
        if (pullInfo == null) {
            pullInfo = new LivePullInfo();
        }
        if (roomInfo == null) {
            roomInfo = new LiveRoomInfo();
        }
        if (chartlet == null) {
            chartlet = new LiveChartlet();
        }
        if (videos == null) {
            videos = new ArrayList<>();
        }
        if (images == null) {
            images = new ArrayList<>();
        }
    }
}
