/*
 * Pull-side settings: a liveId and a list of stream URL sets copied from a parsed LiveDetailInfo,
 * with the first entry taken as the chosen stream.
 */
package com.lanvitor.android.liveproducer.model;

import com.lanvitor.android.liveproducer.net.model.LiveDetailInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LivePullInfo implements Serializable {
    public String liveId;

    /**
     * 拉流地址列表
     */
    public List<LiveURLInfo> liveUrlList = new ArrayList<>();

    public String content;

    /**
     * 取拉流地址列表中的第一条，列表为空时返回 null
     */
    public LiveURLInfo getSuitedLiveInfo() {
        // The list field is public and can be reassigned to null, so both null and empty give
        // null.
        if (liveUrlList != null && liveUrlList.size() != 0) {
            return liveUrlList.get(0);
        }
        return null;
    }

    /**
     * Replaces the list and liveId with those of the parsed live. info must not be null.
     */
    public void updateBy(LiveDetailInfo info) {
        this.liveId = info.liveId;

        // A fresh list replaces the old one rather than clearing it, so a list handed out earlier
        // keeps its entries.
        liveUrlList = new ArrayList<>();

        // A null source list leaves the list empty.
        if (info.list == null) return;
        for (LiveDetailInfo.LiveUrlInfo liveUrlInfo : info.list) {
            liveUrlList.add(new LiveURLInfo(liveUrlInfo));
        }
    }

    /**
     * One stream's three protocol URLs plus its name and definition.
     */
    public static final class LiveURLInfo implements Serializable {
        public String flvUrl;
        public String hlsUrl;
        public String rtmpUrl;
        public String name;
        public String definition;

        public LiveURLInfo() {
        }

        /**
         * Copies the five fields one by one; the source must not be null.
         */
        public LiveURLInfo(LiveDetailInfo.LiveUrlInfo info) {
            this.flvUrl = info.flvUrl;
            this.hlsUrl = info.hlsUrl;
            this.rtmpUrl = info.rtmpUrl;
            this.name = info.name;
            this.definition = info.definition;
        }
    }
}
