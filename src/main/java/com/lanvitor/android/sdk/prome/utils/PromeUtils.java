/*
 * Persists UpgradeInfo and FileDownloadModel as UTF-8 JSON through one shared Gson, and builds the
 * download model for an upgrade. Reads return null and writes return false on any failure instead
 * of throwing, so callers must check the results.
 */
package com.lanvitor.android.sdk.prome.utils;

import com.google.gson.Gson;
import com.lanvitor.android.sdk.prome.model.FileDownloadModel;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PromeUtils {
    /**
     * Gson instances are thread-safe, so one shared instance serves every call.
     */
    public static final Gson gson = new Gson();

    public static UpgradeInfo getUpgradeInfoFromLocal(String path) {
        return read(path, UpgradeInfo.class);
    }

    public static boolean saveLocal(UpgradeInfo upgradeInfo, String path) {
        return write(upgradeInfo, path);
    }

    public static boolean saveLocal(FileDownloadModel model) {
        // The model's own path and fileName decide where its state is saved, so both must be set
        // first.
        return write(model, model.getInfoFilePath());
    }

    public static FileDownloadModel getDownloadModelFromLocal(String infoFilePath) {
        return read(infoFilePath, FileDownloadModel.class);
    }

    public static void deleteDownloadFiles(FileDownloadModel model) {
        // Removes the temp, target and info files. A missing file only makes its delete return
        // false, and those results are ignored.
        FileUtils.deleteFile(model.getTempFilePath());
        FileUtils.deleteFile(model.getTargetFilePath());
        FileUtils.deleteFile(model.getInfoFilePath());
    }

    /**
     * 与UpgradeController.downloadUpgrade相同的下载模型，路径因而一致
     */
    public static FileDownloadModel create(UpgradeInfo upgradeInfo) {
        FileDownloadModel model = new FileDownloadModel();
        model.setUrl(upgradeInfo.getDownloadUrl());
        // The name comes from the URL hash and the folder from the default root, so a later call
        // with the same URL finds the same files and the saved progress.
        model.setFileName(FileUtils.generateFileName(upgradeInfo.getDownloadUrl()));
        model.setPath(FileUtils.getDefaultSaveRootPath());
        return model;
    }

    private static <T> T read(String path, Class<T> type) {
        try {
            File file = new File(path);
            // A missing file or a directory reads as null. Malformed JSON is also caught and
            // returns null.
            if (!file.isFile()) {
                return null;
            }
            return gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean write(Object value, String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                // Creates any missing parent folders so that the first save succeeds.
                parent.mkdirs();
            }
            // Files.write truncates an existing file, so each save fully replaces the old JSON.
            Files.write(file.toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
