/*
 * Holds process-wide shared state: the Application given to init, a Handler on the main looper,
 * and a fixed pool of eight threads that the utility classes use for background work. getContext
 * returns null until init runs.
 */
package com.lanvitor.android.sdk.libbase;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lanvitor.android.sdk.libbase.crash.CustomCrashHandler;
import com.lanvitor.android.sdk.libbase.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IOTBase {

    public static Application application;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ExecutorService threadPool = Executors.newFixedThreadPool(8);

    public static void initCrashHandler(){
        CustomCrashHandler.instance().init();
    }

    public static Application getContext() {
        return application;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static ExecutorService getThreadPool(){
        return threadPool;
    }

    public static void init(Application app) {

        if (application == null) {
            application = app;
        } else if (application.getClass() != app.getClass()) {
            application = app;
        }

        initCrashHandler();
    }

    public static void log2File() {
        LogUtils.getConfig().setLog2FileSwitch(true);
    }

    public static void openLog() {
        LogUtils.getConfig().setConsoleSwitch(true);
    }
}
