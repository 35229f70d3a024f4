/*
 * Wraps one single-thread executor, so submitted downloads run one at a time in submission order.
 * This class never shuts the executor down.
 */
package com.lanvitor.android.sdk.prome.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载在一个后台线程上依次执行
 */
public class FileDownloadExecutor {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
