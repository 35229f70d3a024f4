/*
 * Drives one status-bar notification for an APK download. A single NotificationCompat.Builder is
 * kept and mutated, and each state change reposts it under the same notifyId, so every call
 * replaces the previous notification. The constructor sets the downloading title and icon.
 * updateNotification is called repeatedly with byte counts, then onComplete, onFail, onPause or
 * onCancel ends it. All titles and texts come from Prome.config, and onComplete makes a tap open
 * DefaultPromptActivity in its install-APK mode.
 */
package com.lanvitor.android.sdk.prome.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.prompt.DefaultPromptActivity;

import java.io.File;
import java.util.Locale;

/**
 * Notify Bar 显示下载进度
 */
public class NotifyShower {
    /**
     * The same id is used by every notify and by cancel, so updates overwrite one notification
     * instead of stacking new ones.
     */
    public int notifyId;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder builder;

    public NotifyShower(int notifyId, Context context, NotificationManager notificationManager) {
        this.notifyId = notifyId;
        this.notificationManager = notificationManager;
        // Notification channels exist only from Android O. There the builder must be given the
        // same channel id that was just created, while older versions use the channel-less builder
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("123", "download_apk", NotificationManager.IMPORTANCE_HIGH);
            this.notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, "123");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // setOnlyAlertOnce keeps the many progress reposts from sounding or vibrating each time.
        builder
                .setContentTitle(Prome.config.getNotifyDownloading())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true);
    }

    public void onCancel() {
        notificationManager.cancel(notifyId);
    }

    public void onComplete(String path) {
        // setProgress(0, 0, false) removes the progress bar, auto-cancel dismisses the
        // notification when it is tapped, and clearing ongoing lets the user swipe it away.
        builder.setContentTitle(Prome.config.getNotifyComplete())
                .setContentText(Prome.config.getNotifyInstall())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setOngoing(false);

        // If the file is gone, the completed notification is still posted, but this method sets no
        // tap action.
        if (new File(path).exists()) {
            Intent intent = new Intent(Prome.getContext(), DefaultPromptActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(DefaultPromptActivity.EXT_TYPE, DefaultPromptActivity.TYPE_INSTALL_APK);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // tap carries the current extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(Prome.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(notifyId, builder.build());
    }

    public void onFail() {
        builder.setContentTitle(Prome.config.getNotifyFail())
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setProgress(0, 0, false)
                .setOngoing(false);
        notificationManager.notify(notifyId, builder.build());
    }

    public void onPause() {
        builder.setContentTitle(Prome.config.getNotifyPause())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(false);
        notificationManager.notify(notifyId, builder.build());
    }

    public void updateNotification(long loadedSize, long totalSize) {
        // Progress uses raw byte counts, while the text uses kB from integer division. For
        // example, 524288 of 1048576 bytes shows "512kB/1024kB".
        builder.setProgress((int) totalSize, (int) loadedSize, false)
                .setContentTitle(Prome.config.getNotifyDownloading())
                .setContentText(String.format(Locale.CHINESE, "%dkB/%dkB", loadedSize / 1024, totalSize / 1024))
                .setOngoing(true);
        notificationManager.notify(notifyId, builder.build());
    }
}
