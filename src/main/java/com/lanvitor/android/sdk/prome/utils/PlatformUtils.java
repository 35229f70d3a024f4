/*
 * Android helpers for the upgrade flow: launching the installer for a downloaded APK, querying the
 * active network, resolving the app version and checking whether notifications are enabled. The
 * network and version lookups use Prome's stored context. The install and notification helpers
 * take the caller's context instead.
 */
package com.lanvitor.android.sdk.prome.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.lanvitor.android.sdk.prome.Prome;

import java.io.File;

public class PlatformUtils {

    /**
     * The FileProvider authority declared in the manifest for the download folder.
     */
    private static String getFileProviderAuthority(Context context) {
        // The manifest must declare a provider with this exact authority, or getUriForFile throws
        // IllegalArgumentException. The file must also lie under a path that provider shares.
        return context.getPackageName() + ".prome.fileprovider";
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N, handing a file URI to another app throws FileUriExposedException. A
        // content URI with a temporary read grant is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, getFileProviderAuthority(context), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Prome.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service yields null, which both network checks treat as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasNetwork() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isNetworkOnWifiType() {
        NetworkInfo network = activeNetwork();
        // Only TYPE_WIFI counts, so ethernet or any other connected transport returns false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The version configured with Prome.config.setAppVersion, else the app's versionName.
     */
    public static String getAppVersion() {
        // A configured version wins. A null or empty one falls back to the package's versionName.
        if (!TextUtils.isEmpty(Prome.config.getAppVersion())) {
            return Prome.config.getAppVersion();
        }
        try {
            Context context = Prome.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed package lookup yields an empty string rather than an exception.
            return "";
        }
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
