/*
 * Static helpers: a null check, reading one manifest meta-data entry as a string, and the app's
 * own version code and name. Failed lookups fall back to empty or zero instead of throwing, except
 * for a required meta-data key.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * SDK内部工具：判空、读取Manifest meta-data与版本信息
 */
public final class SdkUtils {

    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        // Returns its argument so the check can be used inline in an assignment.
        return object;
    }

    /**
     * @param required 为true时缺少该meta-data抛出异常
     * @return meta-data的值，没有时为""
     */
    public static String getMetaData(Context context, String key, boolean required) {
        Object value = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no entries.
            value = metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (value == null && required) {
            throw new IllegalStateException("Missing meta-data " + key + " in AndroidManifest.xml");
        }
        // Non-string values are rendered with String.valueOf, so an integer 5 becomes "5".
        return value == null ? "" : String.valueOf(value);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives 0 when the lookup fails, which cannot be told apart from a real versionCode of 0.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
