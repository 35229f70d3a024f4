/*
 * Path and file helpers for upgrade storage, rooted at the Prome context's internal files folder
 * or its app-specific external folder.
 */
package com.lanvitor.android.sdk.prome.utils;

import com.lanvitor.android.sdk.prome.Prome;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * 本地保存的升级信息
     */
    public static String getUpgradeFilePath() {
        return new File(Prome.getContext().getFilesDir(), "prome_upgrade_info.json").getPath();
    }

    /**
     * 同一URL总是得到同一文件名，断点续传据此找回下载状态
     */
    public static String generateFileName(String url) {
        // String.valueOf turns a null url into the text null, so even null gets a stable name. Two
        // different URLs can still share a hashCode and therefore a file name.
        return "upgrade_" + Integer.toHexString(String.valueOf(url).hashCode()) + ".apk";
    }

    /**
     * 应用自己的外部目录，无需存储权限
     */
    public static String getDefaultSaveRootPath() {
        File folder = new File(Prome.getContext().getExternalFilesDir(null), "prome");
        // The folder is created on every call. The mkdirs result is ignored, so the path is
        // returned even if creation failed.
        folder.mkdirs();
        return folder.getPath();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static String formatString(String format, Object... args) {
        // Locale.ENGLISH keeps digits and decimal separators ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, format, args);
    }

    public static long getFreeSpaceBytes(String path) {
        File file = new File(path);
        // Climbs to the nearest existing ancestor, because a missing path reports no usable space.
        // For example, a /a/b/c.apk not yet written is measured at /a/b.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        // Returns 0 only when no ancestor exists at all.
        return file == null ? 0 : file.getUsableSpace();
    }
}
