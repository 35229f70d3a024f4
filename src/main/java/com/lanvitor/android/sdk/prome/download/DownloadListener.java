/*
 * Callbacks across one download's life, from onStart to onFinish with the saved file path.
 */
package com.lanvitor.android.sdk.prome.download;

/**
 * 下载过程。onPause的原因：1 HTTP状态，2 非WiFi，3 断网，4 空间不足，5 其他，6 有网时的连接错误
 */
public interface DownloadListener {
    void onStart();

    void onProgress(long current, long total);

    void onPause(int reason);

    void onFinish(String filePath);
}
