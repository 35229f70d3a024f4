/*
 * Downloads one file over OkHttp into a temp file, then renames it to the target path. run uses
 * the saved model to decide whether to resume with a Range header. It then streams 8 KB chunks
 * into a RandomAccessFile, records soFar and throttled progress, and checks cancellation and the
 * network after each chunk. handleError maps failures to numbered onPause codes, and a complete
 * read moves the file and calls onFinish. The model is saved in finally on every exit, so a later
 * run can resume from soFar.
 */
package com.lanvitor.android.sdk.prome.download;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.model.FileDownloadModel;
import com.lanvitor.android.sdk.prome.utils.FileUtils;
import com.lanvitor.android.sdk.prome.utils.PlatformUtils;
import com.lanvitor.android.sdk.prome.utils.PromeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;

import javax.net.ssl.SSLException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载runnable
 */

public class FileDownloadRunnable implements Runnable {

    public OkHttpClient httpClient;

    public FileDownloadModel model;

    public DownloadListener listener;

    public volatile boolean cancelled = false;

    public boolean wifiOnly;

    /**
     * Throttling state for reportProgress. Because both start at 0, the first report needs soFar
     * past the byte step and elapsed realtime past the time step.
     */
    public long lastReportedSoFar = 0;
    public long lastReportTime = 0;

    public FileDownloadRunnable(OkHttpClient httpClient, FileDownloadModel model, DownloadListener listener,
                                boolean wifiOnly) {
        this.httpClient = httpClient;
        this.model = model;
        this.listener = listener;
        this.wifiOnly = wifiOnly;
    }

    public final boolean isResumable() {
        boolean resumable;
        File targetFile = new File(model.getTempFilePath());
        long targetFileLength = targetFile.length();
        // Resumes only when some bytes are recorded and the temp file holds at least that many.
        // When total is known (not -1), the file must also be no larger than total and soFar must
        // be below it. Example: soFar 500, file 500, total 1000 gives true; soFar 1000 of 1000
        // gives false and forces a fresh download.
        resumable = !(model.getSoFar() == 0 || targetFileLength < model.getSoFar() ||
                (model.getTotal() != -1 && (targetFileLength > model.getTotal() ||
                        model.getSoFar() >= model.getTotal())));
        return resumable;
    }

    /**
     * @return 是否该停止
     */
    public final boolean checkConnection() {
        // Returns true on cancel so the loop stops quietly. Network loss, or a non-WiFi network
        // under wifiOnly, throws instead, and run routes that to handleError.
        if (cancelled) {
            return true;
        }
        if (!PlatformUtils.hasNetwork()) {
            throw new FileDownloadDisconnectException();
        }
        if (wifiOnly) {
            if (!PlatformUtils.isNetworkOnWifiType()) {
                throw new FileDownloadNetworkPolicyException();
            }
        }
        return false;
    }

    public final void deleteFiles() {
        FileUtils.deleteFile(model.getTempFilePath());
        FileUtils.deleteFile(model.getTargetFilePath());
    }

    public void cancel() {
        cancelled = true;
    }

    public final void waitAndReportPause() {
        try {
            // Used after socket or SSL errors: waits one second, then reads the network state.
            // wifiOnly with a non-WiFi network gives 2. Any network without wifiOnly gives 6.
            // Everything else, including wifiOnly on WiFi, gives 3.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //判断是否网络出错是因为网络条件不满足
        if (wifiOnly) {
            if (PlatformUtils.hasNetwork() && !PlatformUtils.isNetworkOnWifiType()) {
                listener.onPause(2);
                return;
            }
        } else if (PlatformUtils.hasNetwork()) {
            listener.onPause(6);
            return;
        }
        listener.onPause(3);
    }

    public final void notifyFinish() {
        listener.onFinish(model.getTargetFilePath());
    }

    public final void moveTempToTarget() {
        String tempPath = model.getTempFilePath();
        String targetPath = model.getTargetFilePath();
        File tempFile = new File(tempPath);
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            // Any old target is removed before renaming. The final delete clears the temp file if
            // the rename did not move it.
            targetFile.delete();
        }
        tempFile.renameTo(targetFile);
        tempFile.delete();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        boolean resumable = isResumable();
        if (!resumable) {
            deleteFiles();
        }

        Request.Builder builder =
                new Request.Builder().url(model.getUrl());
        builder.cacheControl(CacheControl.FORCE_NETWORK);

        if (resumable) {
            // Requests only the remaining bytes, e.g. "bytes=500-" when soFar is 500.
            builder.addHeader("Range", FileUtils.formatString("bytes=%d-", model.getSoFar()));
        }

        RandomAccessFile fosTemp = null;
        Response response = null;

        try {
            response = httpClient.newCall(builder.build()).execute();
            boolean isNormal = response.code() == 200;
            // A 206 counts only when a range was asked for. A 200 means the whole body even if a
            // range was sent, so the count restarts at 0 and writing starts at offset 0.
            boolean isSupportRange = response.code() == 206 && resumable;
            if (!isNormal && !isSupportRange) {
                //出错
                throw new FileDownloadHttpException();
            }
            long localTotal = model.getTotal();
            //如果是完整下载返回的数据，则重置，否则沿用原有的。
            if (isNormal || localTotal <= 0) {
                localTotal = response.body().contentLength();
                model.setTotal(localTotal);
            }
            long totalSoFarBytes = isSupportRange ? model.getSoFar() : 0;

            model.setStatus(1);
            fosTemp = openTempFile(isSupportRange, localTotal);
            InputStream is = response.body().byteStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fosTemp.write(buf, 0, len);
                totalSoFarBytes += len;
                reportProgress(totalSoFarBytes, localTotal);
                //已取消，或者网络出错
                if (checkConnection()) {
                    break;
                }
            }
            //如果下载完成（长度未知时以读完为准）
            if (totalSoFarBytes == localTotal || (localTotal < 0 && len == -1)) {
                moveTempToTarget();
                model.setStatus(2);
                notifyFinish();
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            if (fosTemp != null) {
                try {
                    fosTemp.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                response.close();
            }
            // Runs on success, error and cancel alike, saving soFar, total and status for the next
            // isResumable check.
            PromeUtils.saveLocal(model);
        }
    }

    public final void reportProgress(long soFar, long total){
        model.setSoFar(soFar);
        long currTime = SystemClock.elapsedRealtime();

        long intervalBytes = soFar - lastReportedSoFar;
        long intervalTime = currTime - lastReportTime;
        //单位大于qps限制且时间大于进度更新时间
        if (intervalBytes > Prome.config.getMinProgressStep() &&
                intervalTime > Prome.config.getMinProgressTime()) {
            listener.onProgress(soFar, total);
            lastReportedSoFar = soFar;
            lastReportTime = currTime;
        }
    }

    public final void handleError(Exception e) {
        if (e instanceof FileDownloadHttpException) {
            listener.onPause(1);
        } else if (e instanceof FileDownloadDisconnectException) {
            listener.onPause(3);
        } else if (e instanceof FileDownloadNetworkPolicyException) {
            listener.onPause(2);
        } else if (e instanceof FileOutOfSpaceException) {
            listener.onPause(4);
        } else if (e instanceof SocketException || e instanceof SSLException) {
            waitAndReportPause();
        }else {
            listener.onPause(5);
        }
    }

    public final RandomAccessFile openTempFile(boolean append, long totalBytes) throws IOException {
        String tempPath = model.getTempFilePath();
        if (TextUtils.isEmpty(tempPath)) {
            throw new RuntimeException("found invalid internal destination path, empty");
        }

        final File newFile = new File(tempPath);
        if (!newFile.exists() && !newFile.createNewFile()) {
            throw new IOException(FileUtils.formatString("create new file error  %s", newFile.getAbsolutePath()));
        }
        RandomAccessFile file = new RandomAccessFile(newFile, "rw");
        if (totalBytes > 0) {
            // Needs only the bytes not yet on disk: a 10 MB total with 4 MB already in the file
            // requires 6 MB free. The check is skipped when the total is unknown or zero.
            final long requiredSpaceBytes = totalBytes - file.length();
            final long freeSpaceBytes = FileUtils.getFreeSpaceBytes(tempPath);
            if (freeSpaceBytes < requiredSpaceBytes) {
                file.close();
                throw new FileOutOfSpaceException();
            }
        }
        if (append){
            // Seeks to soFar rather than the file length, so writing continues exactly where the
            // saved count ended.
            file.seek(model.getSoFar());
        }
        return file;
    }

}
