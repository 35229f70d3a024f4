/*
 * Thin static facade over blankj's utilcode LogUtils. Debug logging and config access are
 * forwarded unchanged. The zip folder is built under the app's external files directory on every
 * call.
 */
package com.lanvitor.android.sdk.libbase.utils;

import com.blankj.utilcode.util.Utils;

import java.io.File;

/**
 * Logging of the SDK, handed on to blankj's LogUtils (console and log files).
 */
public final class LogUtils {

    public static void dTag(String tag, Object... contents) {
        com.blankj.utilcode.util.LogUtils.dTag(tag, contents);
    }

    public static com.blankj.utilcode.util.LogUtils.Config getConfig() {
        return com.blankj.utilcode.util.LogUtils.getConfig();
    }

    /**
     * A folder beside the log folder, so zips of the logs never pack older zips.
     */
    public static String getLogZipFileFolderPath() {
        File folder = new File(Utils.getApp().getExternalFilesDir(null), "logzip");
        // The result of mkdirs is ignored; it returns false for a folder that already exists, and
        // the path is returned either way.
        folder.mkdirs();
        return folder.getPath();
    }
}
