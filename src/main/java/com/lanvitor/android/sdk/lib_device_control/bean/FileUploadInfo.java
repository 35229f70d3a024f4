/*
 * Plain data holder for one upload: a file path and an isZip flag.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

public class FileUploadInfo {
    public boolean isZip;
    public String filePath;
}
