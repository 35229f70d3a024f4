/*
 * Download state that FileDownloadTask updates and copies for every listener call.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

public class DownloadInfo {
    public String localPath;
    public long offsetLength;
    public long totalLength;
    public boolean isError;
    public String errMsg;
}
