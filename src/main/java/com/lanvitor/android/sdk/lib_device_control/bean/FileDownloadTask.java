/*
 * A task fixes its local path at construction; startDownload runs download on BaseCapabilityKit's
 * thread pool. download trusts the saved offset only when it equals the file length, asks for the
 * remainder, writes from that offset, and saves the new offset in SharedPreferences keyed by the
 * remote URL after every buffer. stopDownload only sets a flag that the loop reads between
 * buffers, so the current read finishes first. Each listener event receives its own copy of
 * downloadInfo, so the main thread never sees values change underneath it.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvitor.android.sdk.lib_device_control.BaseCapabilityKit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A resumable HTTP download. The bytes already saved are the break point: a new start asks the
 * server for the rest with a Range header and appends it. Listener calls come on the main thread.
 */
public class FileDownloadTask {
    /**
     * Shared by all tasks, so ids are unique within the process and start at 1.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final String BREAK_INFO = "lanvitor_download_break_info";

    public final FileInfo fileInfo;
    public final FileDownloadListener listener;
    public final int taskId = NEXT_ID.getAndIncrement();
    public final DownloadInfo downloadInfo = new DownloadInfo();
    /**
     * Volatile so a stop set on another thread is seen by the download loop.
     */
    public volatile boolean stopped;

    public FileDownloadTask(FileInfo info, FileDownloadListener listener) {
        this.fileInfo = info;
        this.listener = listener;
        String name = Uri.parse(info.remotePath).getLastPathSegment();
        // Without a localPath the file goes into the download folder under the URL's last path
        // segment, or under "download" when the URL has none.
        downloadInfo.localPath = !TextUtils.isEmpty(info.localPath) ? info.localPath
                : BaseCapabilityKit.getDownloadFileFolderPath() + File.separator + (name == null ? "download" : name);
    }

    public int getTaskId() {
        return taskId;
    }

    public void startDownload() {
        // Clearing the flag lets a stopped task be started again.
        stopped = false;
        BaseCapabilityKit.getThreadPool().execute(this::download);
    }

    public void stopDownload() {
        stopped = true;
    }

    /**
     * Forgets the break point: the next start downloads the whole file again.
     */
    public void clearBreakInfo() {
        breakInfo().edit().remove(fileInfo.remotePath).apply();
        // Deleting the file as well keeps the rule that an offset counts only when it equals the
        // file length.
        new File(downloadInfo.localPath).delete();
    }

    private SharedPreferences breakInfo() {
        return BaseCapabilityKit.getContext().getSharedPreferences(BREAK_INFO, Context.MODE_PRIVATE);
    }

    private void download() {
        downloadInfo.isError = false;
        downloadInfo.errMsg = null;
        File file = new File(downloadInfo.localPath);
        // The break point counts only for the same URL and a file still holding those bytes.
        long offset = breakInfo().getLong(fileInfo.remotePath, 0);
        // Example: a saved offset of 4096 with a 4096-byte file resumes at byte 4096; the same
        // offset with a 3000-byte file starts over at 0.
        if (offset != file.length()) {
            offset = 0;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileInfo.remotePath).openConnection();
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // A 200 answer to a Range request means the whole file is coming, so offset drops to 0
            // and the setLength below truncates the old bytes; any code other than 200 or 206 is
            // an error.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                offset = 0;
            }
            long length = connection.getContentLengthLong();
            downloadInfo.offsetLength = offset;
            // The content length covers only the remaining part, so the offset is added: offset
            // 4096 and length 6000 give 10096, and an unknown length gives -1.
            downloadInfo.totalLength = length < 0 ? -1 : offset + length;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            post(Event.START);
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Cuts off bytes past the offset left by an earlier run before writing resumes
                // there.
                out.setLength(offset);
                out.seek(offset);
                byte[] buffer = new byte[8192];
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloadInfo.offsetLength += read;
                    // Saved after each buffer, so a later start resumes after the last buffer
                    // written.
                    breakInfo().edit().putLong(fileInfo.remotePath, downloadInfo.offsetLength).apply();
                    post(Event.PROGRESS);
                }
            }
            // A stop keeps the break point so the next start resumes; only a finished download
            // removes it.
            if (stopped) {
                downloadInfo.isError = true;
                downloadInfo.errMsg = "Download Stopped";
            } else {
                breakInfo().edit().remove(fileInfo.remotePath).apply();
            }
        } catch (IOException e) {
            // After an IOException the END event still follows, with isError set and the message
            // as errMsg.
            downloadInfo.isError = true;
            downloadInfo.errMsg = String.valueOf(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // END is posted for a finished, a stopped and a failed download alike; isError and errMsg
        // tell them apart.
        post(Event.END);
    }

    private enum Event { START, PROGRESS, END }

    private void post(Event event) {
        // The copy is taken on the download thread before posting, so the listener sees the values
        // as they were at this moment.
        final DownloadInfo info = snapshot();
        BaseCapabilityKit.getMainHandler().post(() -> {
            if (event == Event.START) {
                listener.downloadStart(info, this);
            } else if (event == Event.PROGRESS) {
                listener.downloadProgress(info, this);
            } else {
                listener.downloadEnd(info, this);
            }
        });
    }

    private DownloadInfo snapshot() {
        DownloadInfo info = new DownloadInfo();
        info.localPath = downloadInfo.localPath;
        info.offsetLength = downloadInfo.offsetLength;
        info.totalLength = downloadInfo.totalLength;
        info.isError = downloadInfo.isError;
        info.errMsg = downloadInfo.errMsg;
        return info;
    }

    public interface FileDownloadListener {
        void downloadStart(DownloadInfo info, FileDownloadTask task);

        void downloadProgress(DownloadInfo info, FileDownloadTask task);

        void downloadEnd(DownloadInfo info, FileDownloadTask task);
    }
}
