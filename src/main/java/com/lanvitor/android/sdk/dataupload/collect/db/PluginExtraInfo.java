/*
 * Changeable per-plugin bookkeeping: the last collect and upload timestamps and a retry count. All
 * three start at zero, the Java field default, until a setter changes them.
 */
package com.lanvitor.android.sdk.dataupload.collect.db;

/**
 * 本地存储的plugin的额外配置信息
 */
public class PluginExtraInfo {

    /**
     * 上次采集该plugin数据的时间戳，默认为0
     */
    public long lastCollectTime;
    /**
     * 上次上传该plugin数据的时间戳，默认为0
     */
    public long lastUploadTime;

    /**
     * 上传失败重试的次数
     */
    public int uploadRetryTime;

    public long getLastCollectTime() {
        return lastCollectTime;
    }

    public long getLastUploadTime() {
        return lastUploadTime;
    }

    public int getUploadRetryTime() {
        return uploadRetryTime;
    }

    public void setLastCollectTime(long lastCollectTime) {
        this.lastCollectTime = lastCollectTime;
    }

    public void setLastUploadTime(long lastUploadTime) {
        this.lastUploadTime = lastUploadTime;
    }

    /**
     * No bounds are checked, so a negative count is stored as given.
     */
    public void setUploadRetryTime(int uploadRetryTime) {
        this.uploadRetryTime = uploadRetryTime;
    }
}
