/*
 * Serializable media item: a local path, a display title and an image flag.
 */
package com.lanvitor.android.liveproducer.model;

import java.io.Serializable;

public class MediaInfo implements Serializable {

    /**
     * 本地地址
     */
    public String mediaPath;
    /**
     * 展示标题
     */
    public String title;

    public boolean isImage;
}
