/*
 * Serializable cover data: a title, a remote image URL and id, and a local image path.
 */
package com.lanvitor.android.liveproducer.model;

import java.io.Serializable;

/**
 * 封面
 */
public class LiveRoomInfo implements Serializable {
    public String roomTitle;
    public String roomImageUrl;
    public String roomImageId;
    /**
     * 本地图片地址
     */
    public String roomImageLocal;
}
