/*
 * Broadcast receiver that completes one install or uninstall wait for a single package. For an
 * install, it accepts added or replaced broadcasts only once the installed versionCode, as text,
 * equals the expected version. For a removal, it ignores the removal step of an update. On success
 * it calls the callback and unregisters itself.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lanvitor.android.sdk.libbase.callback.AsyncCallback;

/**
 * Waits for one package to be installed in the expected version, or removed, then reports it and
 * unregisters itself.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    public final AsyncCallback<String> callback;
    public final String pkgName;
    public final String version;
    public final boolean isInstall;

    public PackageChangeReceiver(AsyncCallback<String> callback, String pkgName, String version, boolean isInstall) {
        this.callback = callback;
        this.pkgName = pkgName;
        this.version = version;
        this.isInstall = isInstall;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // The package broadcast URI carries the package name as its scheme-specific part.
        if (data == null || !pkgName.equals(data.getSchemeSpecificPart())) {
            return;
        }
        String action = intent.getAction();
        if (isInstall) {
            if (!Intent.ACTION_PACKAGE_ADDED.equals(action) && !Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                return;
            }
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
                // The version is compared as text, so the expected value must be the decimal
                // versionCode, for example 42.
                if (!version.equals(String.valueOf(info.versionCode))) {
                    return;
                }
            } catch (Exception e) {
                // A package not yet visible, or any other lookup error, means keep waiting for a
                // later broadcast.
                return;
            }
            callback.onSuccess("Install App Success");
        } else {
            // EXTRA_REPLACING marks the removal that comes before an update's add, which is not an
            // uninstall.
            if (!Intent.ACTION_PACKAGE_REMOVED.equals(action) || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            callback.onSuccess("Uninstall App Success");
        }
        // The receiver must have been registered on this context, or unregisterReceiver throws
        // IllegalArgumentException.
        context.unregisterReceiver(this);
    }
}
