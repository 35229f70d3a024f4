/*
 * Plain data holder with public fields for one download request. It has no behaviour of its own.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

/**
 * A file to download: its URL, where to save it (the kit's download folder when empty, under the
 * URL's last path segment) and whether to show progress.
 */
public class FileInfo {
    public String remotePath;
    public String localPath;
    public boolean isSilent;
}
