/*
 * Plain data holder with a source path, a destination path and two execution flags.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

public class FileOptionInfo {
    public String sourceFilePath;
    public String destFilePath;
    public boolean isForceExecute;
    public boolean isExecuteBySU;
}
