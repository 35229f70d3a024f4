/*
 * Serializable download state. Its three file paths all derive from path and fileName, so both
 * must be set before any path getter is called. The paths are recomputed on every call and never
 * stored.
 */
package com.lanvitor.android.sdk.prome.model;

import java.io.File;

/**
 * 一次下载的状态，保存在目标文件旁的.info文件里，用于断点续传
 */
public class FileDownloadModel {
    public String url;
    public String fileName;
    public String path;
    /**
     * 0 新建，1 下载中，2 已完成
     */
    public int status;
    /**
     * Starts at 0 for a new model; together with total it records progress between runs.
     */
    public long soFar;
    /**
     * -1 未知
     */
    public long total = -1;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Joins the folder and the name with the platform separator. For example, path /x/prome and
     * fileName upgrade_1a.apk give /x/prome/upgrade_1a.apk. An unset part prints as the text null.
     */
    public String getTargetFilePath() {
        return path + File.separator + fileName;
    }

    public String getTempFilePath() {
        // The temp and info paths only append a suffix to the target path, so all three files sit
        // side by side in one folder.
        return getTargetFilePath() + ".temp";
    }

    public String getInfoFilePath() {
        return getTargetFilePath() + ".info";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSoFar() {
        return soFar;
    }

    public void setSoFar(long soFar) {
        this.soFar = soFar;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
