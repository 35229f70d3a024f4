/*
 * Moves files between the device and remote object storage and runs local copy and move
 * operations. An upload either sends a file as it is or first zips it into the external cache on
 * the IOTBase thread pool, then hands it to uploadFile under a "lanvitor/scos/<type>/" key. A
 * download wraps a FileDownloadTask whose listener keeps BaseCapabilityKit's task table and a
 * progress notification in step, both keyed by task id. Copy and move build quoted cp and mv lines
 * for ShellUtils. Failures reach the AsyncCallback as negative codes: -1 bad input, -3 zip
 * failure, -5 missing storage permission, -99 empty folder, -10020 upload failure, -10021 download
 * failure.
 */
package com.lanvitor.android.sdk.lib_device_control;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ZipUtils;
import com.lanvitor.android.himekaidou.Callback;
import com.lanvitor.android.himekaidou.Himekaidou;
import com.lanvitor.android.sdk.base.deviceId.DeviceIDGenerator;
import com.lanvitor.android.sdk.lib_device_control.bean.DownloadInfo;
import com.lanvitor.android.sdk.lib_device_control.bean.FileDownloadTask;
import com.lanvitor.android.sdk.lib_device_control.bean.FileInfo;
import com.lanvitor.android.sdk.lib_device_control.bean.FileOptionInfo;
import com.lanvitor.android.sdk.lib_device_control.bean.FileUploadInfo;
import com.lanvitor.android.sdk.libbase.IOTBase;
import com.lanvitor.android.sdk.libbase.bean.Command;
import com.lanvitor.android.sdk.libbase.callback.AsyncCallback;
import com.lanvitor.android.sdk.libbase.utils.LogUtils;
import com.lanvitor.android.sdk.libbase.utils.ShellUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class FileOptionUtils {

    public static final String OSS_TYPE_FILE = "file";

    public static final String OSS_TYPE_IMG = "img";

    public static final String OSS_TYPE_LOG = "log";

    /**
     * 上传设备日志文件
     *
     * @param callback 回调函数
     */
    public static void uploadLogFile(final AsyncCallback<String> callback) {
        // The log folder is listed on the calling thread, so a missing or empty folder is reported
        // at once. This same array, not a fresh listing, is what gets zipped later.
        final File[] logFiles = (new File(LogUtils.getConfig().getDir())).listFiles();
        if (logFiles == null || logFiles.length <= 0) {
            callback.onError(-1, "Not Got Log File");
            return;
        }
        Callable<Object> runnable = () -> {
            File logFileFolder = new File(LogUtils.getConfig().getDir());
            // The archive is named after the current time in milliseconds, e.g. <millis>.zip. The
            // same name becomes the last part of the storage key.
            String fileName = System.currentTimeMillis() + ".zip";
            String zipFilePath = LogUtils.getLogZipFileFolderPath() + File.separator + fileName;
            try {
                // 压缩日志文件
                if (logFileFolder.listFiles().length > 0) {
                    ZipUtils.zipFiles(Arrays.asList(logFiles), new File(zipFilePath));
                }
            } catch (Throwable throwable) {
                // This runs on a pool thread, so a zip error reaches the callback off the thread
                // that called uploadLogFile.
                callback.onError(-3, String.valueOf(throwable));
                return null;
            }
            // 上传日志压缩文件
            uploadFile(zipFilePath, "lanvitor/scos/log/" + fileName, callback);
            return null;
        };
        IOTBase.getThreadPool().submit(runnable);
    }

    /**
     * 上传指定图片到OSS
     *
     * @param imgPath  图片路径
     * @param fileName 要保存到OSS的文件名
     * @param callback 回调函数
     */
    public static void uploadImg(String imgPath, String fileName, AsyncCallback<String> callback) {
        // Example: fileName "a.png" gives the key "lanvitor/scos/img/a.png". imgPath is sent
        // unchanged, with no zipping.
        uploadFile(imgPath, "lanvitor/scos/img/" + fileName, callback);
    }

    /**
     * 上传设备文件到OSS
     *
     * @param uploadInfo 上传信息
     * @param callback   回调函数
     */
    public static void uploadDeviceFile(FileUploadInfo uploadInfo, AsyncCallback<String> callback) {
        // Catches anything thrown during setup, such as a null uploadInfo or null filePath, and
        // reports it as -3. Work already handed to the pool is outside this try.
        try {
            uploadDeviceFile(uploadInfo.isZip, new File(uploadInfo.filePath), callback);
        } catch (Throwable throwable) {
            callback.onError(-3, String.valueOf(throwable));
        }
    }

    /**
     * 上传设备文件到OSS
     *
     * @param isZip       是否在上传之前压缩该文件
     * @param uploadTarget 上传的文件或文件夹
     * @param callback    回调函数
     */
    public static void uploadDeviceFile(boolean isZip, File uploadTarget, AsyncCallback<String> callback) {
        if (!uploadTarget.exists()) {
            callback.onError(-1, "File Not Exist");
            return;
        }
        // The name and device id are fixed before any submission. So the zip written to the cache
        // directory and its storage key always share the same <millis>.zip name.
        final String fileName = System.currentTimeMillis() + ".zip";
        final Application context = BaseCapabilityKit.getContext();
        final String deviceId = DeviceIDGenerator.INSTANCE.createDeviceId(context);
        final File cacheDir = BaseCapabilityKit.getContext().getExternalCacheDir();
        final File zipFile = new File(cacheDir, fileName);
        if (uploadTarget.isDirectory()) {
            // 如果是个文件夹，先将其内部的文件全部打包到一个压缩包内
            File[] files = uploadTarget.listFiles(File::isFile);
            if (files.length == 0) {
                callback.onError(-99, "Dir Is Empty");
                return;
            }
            IOTBase.getThreadPool().submit(() -> {
                if (!zipOrReport(Arrays.asList(files), zipFile, callback)) {
                    return null;
                }

                // Example: device id D and name 123.zip give the key lanvitor/scos/file/D/123.zip.
                String filePath = "lanvitor/scos/file/" + deviceId + "/" + fileName;
                uploadFile(zipFile.getPath(), filePath, callback);
                return null;
            });
        } else {
            IOTBase.getThreadPool().submit(() -> {
                // isZip matters only for single files; folders are always zipped.
                if (isZip) {
                    if (!zipOrReport(Collections.singletonList(uploadTarget), zipFile, callback)) {
                        return null;
                    }

                    String zipFilePath = "lanvitor/scos/file/" + deviceId + "/" + fileName;
                    uploadFile(zipFile.getPath(), zipFilePath, callback);
                } else {
                    // An unzipped file keeps its own name in the key, so two uploads with the same
                    // name from one device land on the same key.
                    String filePath = "lanvitor/scos/file/" + deviceId + "/" + uploadTarget.getName();
                    uploadFile(uploadTarget.getPath(), filePath, callback);
                }
                return null;
            });
        }
    }

    /**
     * 根据提供的下载任务信息开启文件下载
     *
     * @param downloadInfo 下载所需信息
     * @param callback     回调函数
     */
    public static void startSingleDownload(Context context, FileInfo downloadInfo, AsyncCallback<DownloadInfo> callback) {
        // remotePath must be non-empty. No other FileInfo field is checked here.
        if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.remotePath)) {
            LogUtils.dTag("FileOptionUtils", "Download File Error: Invalid params");
            callback.onError(-1, "Invalid Params");
            return;
        }
        // WRITE_EXTERNAL_STORAGE is checked against the stored Application before any task is
        // created. Without it the callback gets -5 and no notification appears.
        if (ContextCompat.checkSelfPermission(BaseCapabilityKit.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.dTag("FileOptionUtils", "Download File Error: Not Get Storage Permission");
            callback.onError(-5, "Not Get Storage Permission");
            return;
        }
        LogUtils.dTag("FileOptionUtils", "Execute Download Action");
        // A silent download skips every notification call. Any other download makes sure the
        // shared builder exists before the task starts.
        if (!downloadInfo.isSilent) {
            createNotificationBuilder();
        }
        FileDownloadTask task = new FileDownloadTask(downloadInfo, new FileDownloadTask.FileDownloadListener() {
            @Override
            public void downloadStart(DownloadInfo baseInfo, FileDownloadTask task) {
                // The division is done in double, so a zero totalLength gives NaN or Infinity
                // instead of throwing. Example: 300 of 1200 bytes gives 0.25.
                double progress = baseInfo.offsetLength / (double) baseInfo.totalLength;
                if (!downloadInfo.isSilent) {
                    updateDownloadProgress(task.getTaskId(), progress);
                }
                LogUtils.dTag("FileOptionUtils", "Task(" + task.getTaskId() + ") Start Download -> progress: " + progress);
                // A task joins the shared table only once its download starts, so
                // stopSingleDownload cannot find it before this point.
                BaseCapabilityKit.getDownloadTaskList().append(task.getTaskId(), task);
            }

            @Override
            public void downloadProgress(DownloadInfo baseInfo, FileDownloadTask task) {
                double progress = baseInfo.offsetLength / (double) baseInfo.totalLength;
                if (!downloadInfo.isSilent) {
                    updateDownloadProgress(task.getTaskId(), progress);
                }
                LogUtils.dTag("FileOptionUtils", "Task(" + task.getTaskId() + ") Downloading -> progress: " + progress);
            }

            @Override
            public void downloadEnd(DownloadInfo baseInfo, FileDownloadTask task) {
                // The notification id is the task id, the same one used for progress updates, so
                // only this task's notification is removed.
                if (!downloadInfo.isSilent) {
                    dismissDownloadNotification(task.getTaskId());
                }
                // The task is removed from the table whether the download failed or succeeded, and
                // before the callback is told.
                BaseCapabilityKit.getDownloadTaskList().remove(task.getTaskId());
                // Failures arrive through downloadEnd with isError set. They are passed on as
                // -10021 together with the task's errMsg.
                if (baseInfo.isError) {
                    callback.onError(-10021, baseInfo.errMsg);
                } else {
                    callback.onSuccess(baseInfo);
                }
            }
        });
        task.startDownload();
    }

    /**
     * 根据下载任务ID尝试停止下载该任务
     *
     * @param taskId 下载任务ID
     */
    public static void stopSingleDownload(int taskId) {
        // An id whose task has not started, has already ended, or never existed finds null and is
        // ignored.
        FileDownloadTask task = BaseCapabilityKit.getDownloadTaskList().get(taskId);
        if (task != null) {
            task.stopDownload();
        }
    }

    /**
     * 清理下载任务的所有断点数据，下次启动重新下载
     *
     * @param task 具体下载任务
     */
    public static void clearDownloadBreakPoint(FileDownloadTask task) {
        // A null task is ignored.
        if (task != null) {
            task.clearBreakInfo();
        }
    }

    /**
     * 拷贝文件
     *
     * @param operationInfo 操作信息
     * @param callback      回调函数
     */
    public static void copyFile(Context context, FileOptionInfo operationInfo, final AsyncCallback<String> callback) {
        if (operationInfo == null) {
            LogUtils.dTag("FileOptionUtils", "Copy File Error: Invalid params");
            callback.onError(-1, "Invalid Params");
            return;
        }
        if (ContextCompat.checkSelfPermission(BaseCapabilityKit.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.dTag("FileOptionUtils", "Download File Error: Not Get Storage Permission");
            callback.onError(-5, "Not Get Storage Permission");
            return;
        }
        // Both paths are single-quoted, so spaces and shell characters stay literal; e.g. the
        // source a b.txt becomes 'a b.txt'. When isForceExecute is set, the line ends in -f.
        String command = "cp " + quoteShellArgument(operationInfo.sourceFilePath) + " " + quoteShellArgument(operationInfo.destFilePath) + (operationInfo.isForceExecute ? " -f" : "");
        // isExecuteBySU is passed into the Command to choose whether it runs through su. Any
        // output lines are dropped and only a fixed success text is returned.
        ShellUtils.executeSingleCommand(new Command(operationInfo.isExecuteBySU, command), new AsyncCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> successMsgList) {
                callback.onSuccess("Copy File Success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public boolean isCallOnMainThread() {
                // Returns true, asking ShellUtils to deliver this inner callback on the main
                // thread. The outer callback is then called from inside it.
                return true;
            }
        });
    }

    /**
     * 移动文件
     *
     * @param operationInfo 操作信息
     * @param callback      回调函数
     */
    public static void moveFile(Context context, FileOptionInfo operationInfo, final AsyncCallback<String> callback) {
        if (operationInfo == null) {
            LogUtils.dTag("FileOptionUtils", "Move File Error: Invalid params");
            callback.onError(-1, "Invalid Params");
            return;
        }
        if (ContextCompat.checkSelfPermission(BaseCapabilityKit.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.dTag("FileOptionUtils", "Download File Error: Not Get Storage Permission");
            callback.onError(-5, "Not Get Storage Permission");
            return;
        }
        // Built like the copy line, with mv in place of cp. The same quoting and trailing -f rule
        // apply.
        String command = "mv " + quoteShellArgument(operationInfo.sourceFilePath) + " " + quoteShellArgument(operationInfo.destFilePath) + (operationInfo.isForceExecute ? " -f" : "");
        ShellUtils.executeSingleCommand(new Command(operationInfo.isExecuteBySU, command), new AsyncCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> successMsgList) {
                callback.onSuccess("Move File Success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public boolean isCallOnMainThread() {
                return true;
            }
        });
    }

    /**
     * Zips files into zipFile on the calling worker; a failure answers the callback and gives false.
     */
    private static boolean zipOrReport(List<File> files, File zipFile, AsyncCallback<String> callback) {
        try {
            ZipUtils.zipFiles(files, zipFile);
            return true;
        } catch (Throwable throwable) {
            callback.onError(-3, String.valueOf(throwable));
            return false;
        }
    }

    private static String quoteShellArgument(String argument) {
        // Wraps the argument in single quotes and turns each inner quote into '\'' so the quoting
        // closes, escapes the quote and reopens. Example: it's becomes 'it'\''s'. A null argument
        // becomes the literal text 'null'.
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }

    /**
     * 将图片存储到img目录中
     *
     * @param imgName 图片名
     * @param bitmap  Bitmap对象
     * @return 存储好的图片文件
     */
    public static File saveBitmapToFile(String imgName, Bitmap bitmap) throws Exception {
        // Example: imgName shot becomes shot_<millis>.png inside the img folder, so repeated saves
        // under one name do not overwrite each other.
        imgName += "_" + System.currentTimeMillis() + ".png";
        String imgFolderPath = BaseCapabilityKit.getDefaultImgFileFolderPath();
        String imgPath = imgFolderPath + File.separator + imgName;
        // The stream closes on leaving the block. The File is returned even if compress reported
        // false; only an exception stops it.
        try (FileOutputStream out = new FileOutputStream(new File(imgPath))) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
            }
        }
        return new File(imgPath);
    }

    /**
     * 更新下载进度提示
     *
     * @param progress 进度（0.0~1.0）
     */
    public static void updateDownloadProgress(int notificationId, double progress) {
        showDownloadProgress(notificationId, progress);
    }

    /**
     * 显示下载进度
     *
     * @param progress 当前进度
     */
    public static void showDownloadProgress(int notificationId, double progress) {
        NotificationManager notificationManager = (NotificationManager) BaseCapabilityKit.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = BaseCapabilityKit.getNotificationBuilder();
        // Nothing is shown until createNotificationBuilder has stored a builder.
        if (notificationManager != null && notificationBuilder != null) {
            // Scales the 0.0–1.0 fraction to percent. Example: 0.4567 becomes 45.67, shown as bar
            // value 45 after the int cast and as the text 已下载45.7%.
            progress *= 100;
            notificationBuilder.setProgress(100, (int) progress, false);
            notificationBuilder.setContentText(String.format(Locale.getDefault(), "已下载%.1f%%", progress));
            notificationBuilder.setWhen(System.currentTimeMillis());
            // One builder serves all tasks. Each notify call takes a snapshot of it with build()
            // under that task's id, so concurrent downloads each keep their own notification.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * 清除下载进度提示UI
     */
    public static void dismissDownloadNotification(int notificationId) {
        cancelNotification(notificationId);
    }

    public static void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) BaseCapabilityKit.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * 上传文件到OSS
     *
     * @param sourceFilePath 源文件路径
     * @param fileOSSPath    上传到OSS的文件路径
     * @param callback       回调函数
     */
    public static void uploadFile(String sourceFilePath, String fileOSSPath, final AsyncCallback<String> callback) {
        // The local path is wrapped in a File and sent under fileOSSPath. The result string is
        // passed through unchanged, and any failure becomes -10020 with the exception's message.
        Himekaidou.getDefault().putObject(new File(sourceFilePath), fileOSSPath, false, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onError(-10020, exception.getMessage());
            }
        });
    }

    /**
     * 创建进度条通知的Builder
     */
    public static void createNotificationBuilder() {
        // Runs only once per process: after a builder is stored, later calls return without
        // touching the channel or the builder.
        if (BaseCapabilityKit.getNotificationBuilder() == null) {
            NotificationManager notificationManager =
                    (NotificationManager) BaseCapabilityKit.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id SCOS must match the setChannelId call below, or notifications
                // from this builder will not show on Android 8 and later.
                NotificationChannel
                        notificationChannel = new NotificationChannel("SCOS", BaseCapabilityKit.getContext().getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.canBypassDnd();//可否绕过，请勿打扰模式
                notificationChannel.enableLights(true);//闪光
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setLightColor(Color.RED);//指示灯颜色
                notificationChannel.canShowBadge();//桌面图标显示角标
                notificationChannel.setSound(null, null);//消息铃声
                notificationChannel.getGroup();
                notificationChannel.setBypassDnd(true);
                notificationChannel.shouldShowLights();
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification.Builder notificationBuilder = new Notification.Builder(BaseCapabilityKit.getContext());
            // The small icon is looked up by name in the app's own package; getIdentifier returns
            // 0 when no mipmap named ic_launcher exists.
            notificationBuilder.setContentTitle("正在下载...")
                    .setAutoCancel(false)
                    .setSmallIcon(BaseCapabilityKit.getContext().getResources().getIdentifier("ic_launcher",
                            "mipmap", BaseCapabilityKit.getContext().getPackageName()))
                    .setContentTitle("示例OS->文件下载");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId("SCOS");
            }
            BaseCapabilityKit.setNotificationBuilder(notificationBuilder);
        }
    }
}
