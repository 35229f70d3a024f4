/*
 * Holds process-wide shared state for the device-control code: the Application set by init, a
 * main-looper Handler, a five-thread pool, the table of running downloads keyed by task id, and
 * one shared notification builder. init must run before any method that reads context, including
 * the three folder-path methods. Each of those resolves a subfolder of the app's external files
 * directory and creates it on demand.
 */
package com.lanvitor.android.sdk.lib_device_control;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.blankj.utilcode.util.Utils;
import com.lanvitor.android.sdk.lib_device_control.bean.FileDownloadTask;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseCapabilityKit {

    @SuppressLint("StaticFieldLeak")
    public static Application context;

    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fixed at five threads, so any further submissions wait in the pool's queue and no more
     * threads are started.
     */
    public static ExecutorService threadPool = Executors.newFixedThreadPool(5);

    /**
     * Keyed by FileDownloadTask id. FileOptionUtils adds a task when its download starts and
     * removes it when the download ends.
     */
    public static SparseArray<FileDownloadTask> downloadTaskList = new SparseArray<>();

    public static Notification.Builder notificationBuilder;

    /**
     * Replaces the stored Application when none is set or when the new one has a different runtime
     * class. A second call with an instance of the same class returns early, so Utils.init is not
     * run again.
     */
    public static void init(Application application) {
        if (context == null) {
            context = application;
        } else if (context.getClass() != application.getClass()) {
            context = application;
        } else {
            return;
        }
        Utils.init(application);
    }

    public static Application getContext() {
        return context;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static SparseArray<FileDownloadTask> getDownloadTaskList() {
        return downloadTaskList;
    }

    public static Notification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public static void setNotificationBuilder(Notification.Builder notificationBuilder) {
        BaseCapabilityKit.notificationBuilder = notificationBuilder;
    }

    public static String getLogFileFolderPath() {
        final String fileFolderPath = context.getExternalFilesDir(null) + File.separator + "log";
        File fileFolder = new File(fileFolderPath);
        // If a plain file already sits at this path, it is deleted first so mkdirs can create the
        // folder. An existing directory is left as it is.
        if (!fileFolder.isDirectory()) {
            fileFolder.delete();
            fileFolder.mkdirs();
        }
        return fileFolderPath;
    }

    public static String getDownloadFileFolderPath() {
        final String fileFolderPath = context.getExternalFilesDir(null) + File.separator + "download";
        File fileFolder = new File(fileFolderPath);
        if (!fileFolder.isDirectory()) {
            fileFolder.delete();
            fileFolder.mkdirs();
        }
        return fileFolderPath;
    }

    public static String getDefaultImgFileFolderPath() {
        final String fileFolderPath = context.getExternalFilesDir(null) + File.separator + "img";
        File fileFolder = new File(fileFolderPath);
        if (!fileFolder.isDirectory()) {
            fileFolder.delete();
            fileFolder.mkdirs();
        }
        return fileFolderPath;
    }
}
