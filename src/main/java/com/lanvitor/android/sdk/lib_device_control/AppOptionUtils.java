/*
 * Carries out app-control requests: going home, checking, closing, installing and uninstalling
 * apps, launching activities and apps, opening URLs, sending broadcasts and starting services.
 * Each outcome is reported through an AsyncCallback. Most methods fall back to BaseCapabilityKit's
 * context when given null and fail with code -1 if that is null too. Close, install and uninstall
 * take a shell path when ShellUtils reports SU permission and an Intent or system-API path
 * otherwise, while openActivity and openWeb use the shell only after a normal start throws. Shell
 * arguments pass through shellQuote.
 */
package com.lanvitor.android.sdk.lib_device_control;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.StringUtils;
import com.lanvitor.android.sdk.lib_device_control.bean.AppOptionConfig;
import com.lanvitor.android.sdk.libbase.bean.Command;
import com.lanvitor.android.sdk.libbase.callback.AsyncCallback;
import com.lanvitor.android.sdk.libbase.utils.LogUtils;
import com.lanvitor.android.sdk.libbase.utils.ShellUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.PackageChangeReceiver;

public class AppOptionUtils {

    private static final String TAG = "AppOptionUtils";

    /**
     * Registers a new PackageChangeReceiver on BaseCapabilityKit's context, not the caller's,
     * handing it the callback, package name, version and install flag; this method never calls the
     * callback itself.
     */
    public static void registerPackageReceiver(String pkgName, final String version,
                                                final boolean isInstall, final AsyncCallback<String> callback) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added, replaced and removed broadcasts carry a package: data URI, so the filter
        // must name that scheme or it would match none of them.
        filter.addDataScheme("package");
        BaseCapabilityKit.getContext().registerReceiver(new PackageChangeReceiver(callback, pkgName, version, isInstall), filter);
    }

    /**
     * 回到手机HOME页面
     *
     * @param ctx      上下文对象
     * @param callback 回调
     */
    public static void backToHome(Context ctx, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Back To Home Action");
        // A null argument falls back to the kit's context, and the second check catches the case
        // where that is null as well.
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }

        if (ctx == null) {
            LogUtils.dTag(TAG, "Back To Home Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the start work from a non-Activity context such as an application context.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(home);
        // Success means only that startActivity returned, not that the home screen is showing.
        callback.onSuccess("Back To Home Execute");
    }

    /**
     * 检查App是否安装
     *
     * @param ctx        上下文对象
     * @param appPkgName app的包名
     * @param callback   回调
     */
    public static void checkAppInstalled(Context ctx, String appPkgName, AsyncCallback<Boolean> callback) {
        LogUtils.dTag(TAG, "Execute Check App Installed Action");
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }
        if (ctx == null) {
            LogUtils.dTag(TAG, "Check App Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }
        PackageInfo pkgInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and any exception
            // leaves pkgInfo null, so the caller receives false through onSuccess rather than an
            // error.
            pkgInfo = ctx.getPackageManager().getPackageInfo(appPkgName, 0);
        } catch (Exception e) {
        }
        callback.onSuccess(pkgInfo != null);
    }

    /**
     * 退出应用
     *
     * @param packageName app的包名
     * @param callback    回调
     */
    public static void closeApp(Context ctx, String packageName, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Close App Action");
        // The installed check runs synchronously through DeviceInfoUtils, and its data flag is
        // read before any context is resolved.
        if (!DeviceInfoUtils.checkAppInstalled(packageName).data) {
            LogUtils.dTag(TAG, "Close App Error: App Not Exist");
            callback.onError(-1, "App Not Exist");
            return;
        }
        // With SU the app is force-stopped from the shell; otherwise only its background processes
        // are killed through ActivityManager.
        if (ShellUtils.isGotSUPermission()) {
            closeAppSU(packageName, callback);
        } else {
            closeAppCommon(ctx, packageName, callback);
        }
    }

    public static void closeAppCommon(Context ctx, String packageName, AsyncCallback<String> callback) {
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }
        if (ctx == null) {
            LogUtils.dTag(TAG, "Close App Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            LogUtils.dTag(TAG, "Close App Error: Context Is Invalid");
            callback.onError(-1, "Context Is Invalid");
            return;
        }
        // killBackgroundProcesses affects only processes not in the foreground, and success is
        // reported either way.
        am.killBackgroundProcesses(packageName);
        callback.onSuccess("Close App Execute");
    }

    public static void closeAppSU(String packageName, final AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Close App SU Action");
        // Quoting keeps the package name a single argument to am force-stop even if it contains
        // spaces or shell metacharacters.
        Command mCommand = new Command(true, "am force-stop " + shellQuote(packageName));
        // The shell output is ignored; success and failure map straight onto the caller's
        // callback.
        ShellUtils.executeSingleCommand(mCommand, new AsyncCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> data) {
                callback.onSuccess("Close App SU Success");
            }

            @Override
            public void onError(int code, String errorMsg) {
                callback.onError(code, errorMsg);
            }

            @Override
            public boolean isCallOnMainThread() {
                return true;
            }
        });
    }

    /**
     * 安装App
     *
     * @param ctx      上下文对象
     * @param filePath app的本地路径
     * @param callback 回调
     */
    public static void installApp(Context ctx, String filePath, AsyncCallback<String> callback) {
        // No installed or path check happens here; each branch does its own validation.
        if (ShellUtils.isGotSUPermission()) {
            installAppSu(filePath, callback);
        } else {
            installAppCommon(ctx, filePath, callback);
        }
    }

    public static void installAppByInstallService(Context ctx, String filePath,
                                                  AsyncCallback<Map<String, String>> callback) {
        LogUtils.dTag(TAG, "Execute Install App By Install Service");
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }

        if (ctx == null) {
            LogUtils.dTag(TAG, "Install App By Install Service Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }
        try {
            Intent intent = new Intent();
            // Targets a fixed service component in another app, passing the APK path, an
            // open-after-install flag and a content URI for the same file.
            intent.setComponent(new ComponentName("com.lanvitor.android.app.appcontroller",
                    "com.lanvitor.android.app.appcontroller.AppControlService"));
            intent.putExtra("apk_path", filePath);
            intent.putExtra("need_open", true);

            // getUriForFile uses getFileProviderName as the authority and throws if the file lies
            // outside the provider's configured paths; that exception lands in the catch below
            // with code -10040.
            Uri apkUri = FileProvider.getUriForFile(ctx,
                    BaseCapabilityFileProvider.getFileProviderName(), new File(filePath));
            // The read and write grant goes to the system package installer's package, not to the
            // package of the service being started.
            ctx.grantUriPermission("com.android.packageinstaller", apkUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("provider_path", apkUri.toString());

            // From API 26 a service started from the background must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }

            // The map describes the file after the service start; for a missing file, exists is
            // "false" and length and lastModified are "0".
            File f = new File(filePath);
            Map<String, String> map = new HashMap<>();
            map.put("exists", String.valueOf(f.exists()));
            map.put("length", String.valueOf(f.length()));
            map.put("lastModified", String.valueOf(f.lastModified()));

            // Success means only that the service start returned; the install result is not
            // awaited.
            callback.onSuccess(map);
        } catch (Throwable e) {
            callback.onError(-10040, e.getMessage());
        }
    }

    public static void installAppCommon(Context ctx, String filePath, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Install App Common");
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }
        if (ctx == null) {
            LogUtils.dTag(TAG, "Install App Common Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }

        // The check only looks for ".apk" anywhere in the path, so "/sdcard/a.apk.bak" passes;
        // existence is checked separately below.
        if (TextUtils.isEmpty(filePath) || !filePath.contains(".apk")) {
            LogUtils.dTag(TAG, "Install App Error: Invalid params");
            callback.onError(-1, "File Path Is Invalid");
            return;
        }

        String pkgName = "";
        String version = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            // getPackageArchiveInfo returns null for a missing or unparsable file, and the
            // resulting NullPointerException is caught, leaving pkgName and version empty.
            PackageInfo pinfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            pkgName = pinfo.packageName;
            version = String.valueOf(pinfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file = new File(filePath);
        if (!file.exists()) {
            LogUtils.dTag(TAG, "Install App Error: Invalid params");
            callback.onError(-1, "File Not Exist");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT > 23) {
            String value = "";
            //获取Provider
            try {
                value = ctx.getPackageManager().getProviderInfo(
                        new ComponentName(ctx.getApplicationContext().getPackageName(), BaseCapabilityFileProvider.class.getName()),
                        PackageManager.GET_META_DATA).metaData.getString("fileProviderName");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Uri uri = FileProvider.getUriForFile(ctx, value != null ? value : "", file);
            // 添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        }
        //安装完成监听
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(version)) {
            // Without a parsed package name and version, success is reported as soon as the
            // installer screen is started. Otherwise the receiver registered below takes over the
            // callback, with isInstall true.
            callback.onSuccess("Install App Common Execute");
        } else {
            registerPackageReceiver(pkgName, version, true, callback);
        }
    }

    public static void installAppSu(final String filePath, final AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Install App SU");
        // From API 26 the APK is streamed to pm install over stdin together with its byte size;
        // older versions pass the path directly.
        if (Build.VERSION.SDK_INT >= 26) {
            String cmd = "wc -c " + shellQuote(filePath);
            ShellUtils.executeSingleCommand(new Command(true, cmd), new AsyncCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> data) {
                    String apkFileLen = "";
                    if (!data.isEmpty()) {
                        apkFileLen = data.get(0);
                        // wc -c prints the byte count, a space, then the path, so "123456
                        // /sdcard/a.apk" yields "123456"; empty output leaves the size as "",
                        // which is then quoted to ''.
                        apkFileLen = apkFileLen.substring(0, apkFileLen.indexOf(" "));
                    }
                    LogUtils.dTag(TAG, "Install App SU Got File Length: " + apkFileLen);

                    // The install starts only after the size is known, inside the first command's
                    // success handler; -S tells pm how many bytes to read from the pipe.
                    String cmd = "cat " + shellQuote(filePath) + " | pm install -S " + shellQuote(apkFileLen);
                    ShellUtils.executeSingleCommand(new Command(true, cmd), new AsyncCallback<List<String>>() {
                        @Override
                        public void onSuccess(List<String> data) {
                            callback.onSuccess("Install App SU Success");
                        }

                        @Override
                        public void onError(int code, String errorMsg) {
                            callback.onError(code, errorMsg);
                        }

                        @Override
                        public boolean isCallOnMainThread() {
                            return true;
                        }
                    });
                }

                @Override
                public void onError(int code, String errorMsg) {
                    callback.onError(code, errorMsg);
                }

                @Override
                public boolean isCallOnMainThread() {
                    return true;
                }
            });
        } else {
            // -r replaces an already installed package and -t permits test-only packages.
            String cmd = "pm install -r -t " + shellQuote(filePath);
            ShellUtils.executeSingleCommand(new Command(true, cmd), new AsyncCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> data) {
                    callback.onSuccess("Install App SU Success");
                }

                @Override
                public void onError(int code, String errorMsg) {
                    callback.onError(code, errorMsg);
                }

                @Override
                public boolean isCallOnMainThread() {
                    return true;
                }
            });
        }
    }


    /**
     * 通过包名和类名打开一个Activity页面
     *
     * @param ctx      上下文对象
     * @param option   打开页面需要的配置
     * @param callback 回调对象
     */
    public static void openActivity(Context ctx, AppOptionConfig option, final AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Open Activity Action");
        // option.pkgName must name an installed package even though buildIntent uses action, uri
        // and categories instead when classPath is empty.
        if (!DeviceInfoUtils.checkAppInstalled(option.pkgName).data) {
            LogUtils.dTag(TAG, "Open Activity Error: App Not Exist");
            callback.onError(-1, "App Not Exist");
            return;
        }

        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }

        if (ctx == null) {
            LogUtils.dTag(TAG, "Open Activity Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }

        try {
            Intent intent = buildIntent(option);
            // setFlags replaces any flags on the built intent with NEW_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Throwable e) {
            String cmd = "am start -n " + shellQuote(option.pkgName + "/" + option.classPath);
            ShellUtils.executeSingleCommand(new Command(true, cmd), new AsyncCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> data) {
                    callback.onSuccess("Open Activity SU Success");
                }

                @Override
                public void onError(int code, String errorMsg) {
                    callback.onError(code, errorMsg);
                }

                @Override
                public boolean isCallOnMainThread() {
                    return true;
                }
            });
        }
    }

    /**
     * 通过包名打开应用
     *
     * @param ctx         上下文对象
     * @param packageName 应用包名
     * @param callback    回调
     */
    public static void openApp(Context ctx, String packageName, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Open App Action");
        if (!DeviceInfoUtils.checkAppInstalled(packageName).data) {
            LogUtils.dTag(TAG, "Open App Error: App Not Exist");
            callback.onError(-1, "App Not Exist");
            return;
        }

        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }

        if (ctx == null) {
            LogUtils.dTag(TAG, "Open App Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }

        PackageManager packageManager = ctx.getPackageManager();
        if (packageManager == null) {
            LogUtils.dTag(TAG, "Open App Error: Context Is Invalid");
            callback.onError(-1, "Context Is Invalid");
            return;
        }

        // getLaunchIntentForPackage returns null when the package has no launcher entry, and the
        // intent it returns already carries FLAG_ACTIVITY_NEW_TASK.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            LogUtils.dTag(TAG, "Open App Error: No Launch Activity");
            callback.onError(-1, "No Launch Activity");
            return;
        }
        ctx.startActivity(intent);
        callback.onSuccess("Open App Common Execute");
    }

    /**
     * 根据url打开一个网页
     *
     * @param ctx      上下文
     * @param url      链接地址
     * @param callback 回调对象
     */
    public static void openWeb(Context ctx, String url, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Open Web Action");
        // Empty or null URLs are rejected before any context lookup.
        if (StringUtils.isEmpty(url)) {
            LogUtils.dTag(TAG, "Open Web Error: Invalid Params");
            callback.onError(-1, "Invalid Params");
            return;
        }

        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }

        if (ctx == null) {
            LogUtils.dTag(TAG, "Open Web Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Uri.parse does not validate, so a malformed URL only shows up as a start failure,
            // which the catch retries through the shell as a VIEW intent.
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            callback.onSuccess("Open Web Normal Success");
        } catch (Throwable e) {
            String cmd = "am start -a android.intent.action.VIEW -d " + shellQuote(url);
            ShellUtils.executeSingleCommand(new Command(true, cmd), new AsyncCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> data) {
                    callback.onSuccess("Open Web SU Success");
                }

                @Override
                public void onError(int code, String errorMsg) {
                    callback.onError(code, errorMsg);
                }

                @Override
                public boolean isCallOnMainThread() {
                    return true;
                }
            });
        }
    }

    /**
     * 发送一个广播
     *
     * @param ctx      上下文
     * @param option   打开页面需要的配置
     * @param callback 回调对象
     */
    public static void sendBoardcast(Context ctx, AppOptionConfig option, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Send BoardCast Action");
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }

        if (ctx == null) {
            LogUtils.dTag(TAG, "Send BoardCast Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }
        try {
            // Any failure, including a null option inside buildIntent, reports code -4 with the
            // exception's message; there is no shell fallback here.
            Intent intent = buildIntent(option);
            ctx.sendBroadcast(intent);
            callback.onSuccess("Send BoardCast Normal Success");
        } catch (Throwable e) {
            callback.onError(-4, e.getMessage());
        }
    }

    /**
     * 启动一个Service
     *
     * @param ctx      上下文
     * @param option   打开页面需要的配置
     * @param callback 回调对象
     */
    public static void startService(Context ctx, AppOptionConfig option, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Start Service Action");
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }
        if (ctx == null) {
            LogUtils.dTag(TAG, "Start Service Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }
        try {
            Intent intent = buildIntent(option);
            // Below API 26 the foreground flag makes no difference.
            if (option.isForeground) {
                if (Build.VERSION.SDK_INT >= 26) {
                    ctx.startForegroundService(intent);
                } else {
                    ctx.startService(intent);
                }
            } else {
                ctx.startService(intent);
            }
            callback.onSuccess("Start Service Normal Success");
        } catch (Throwable e) {
            callback.onError(-4, e.getMessage());
        }
    }

    /**
     * 卸载App
     *
     * @param ctx         上下文对象
     * @param packageName app的包名
     * @param callback    回调
     */
    public static void uninstallApp(Context ctx, String packageName, AsyncCallback<String> callback) {
        if (!DeviceInfoUtils.checkAppInstalled(packageName).data) {
            LogUtils.dTag(TAG, "Uninstall App Error: App Not Exist");
            callback.onError(-1, "App Not Exist");
            return;
        }
        // Same split as closeApp: with SU a shell pm uninstall runs; otherwise the system
        // uninstall screen is opened.
        if (ShellUtils.isGotSUPermission()) {
            uninstallAppSu(packageName, callback);
        } else {
            uninstallAppCommon(ctx, packageName, callback);
        }
    }

    public static void uninstallAppCommon(Context ctx, String packageName, AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Execute Uninstall App Common");
        if (ctx == null) {
            ctx = BaseCapabilityKit.getContext();
        }
        if (ctx == null) {
            LogUtils.dTag(TAG, "Uninstall App Common Error: Invalid params");
            callback.onError(-1, "Context Is Invalid");
            return;
        }

        // ACTION_DELETE with a package: URI opens the system's uninstall confirmation for that
        // package.
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        //卸载完成监听
        if (TextUtils.isEmpty(packageName)) {
            callback.onSuccess("Uninstall App Common Execute");
        } else {
            registerPackageReceiver(packageName, "", false, callback);
        }
    }

    public static void uninstallAppSu(String packageName, final AsyncCallback<String> callback) {
        LogUtils.dTag(TAG, "Uninstall App SU");
        String cmd = "pm uninstall " + shellQuote(packageName);
        ShellUtils.executeSingleCommand(new Command(true, cmd), new AsyncCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> data) {
                callback.onSuccess("Uninstall App SU Success");
            }

            @Override
            public void onError(int code, String errorMsg) {
                callback.onError(code, errorMsg);
            }

            @Override
            public boolean isCallOnMainThread() {
                return true;
            }
        });
    }

    /**
     * Wraps the argument in single quotes so the shell reads it as one literal word. Each embedded
     * quote becomes '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s', and null
     * becomes the empty argument ''.
     */
    private static String shellQuote(String arg) {
        if (arg == null) {
            return "''";
        }
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public static Intent buildIntent(AppOptionConfig option) {
        Intent intent = new Intent();
        // A package plus a class makes an explicit intent, so action, uri and categories are not
        // applied in that case; extras are.
        if (!TextUtils.isEmpty(option.pkgName) && !TextUtils.isEmpty(option.classPath)) {
            intent.setClassName(option.pkgName, option.classPath);
        } else {
            if (!TextUtils.isEmpty(option.action)) {
                intent.setAction(option.action);
            }
            if (!TextUtils.isEmpty(option.uri)) {
                intent.setData(Uri.parse(option.uri));
            }

            if (option.categories != null && option.categories.length != 0) {
                for (String category : option.categories) {
                    intent.addCategory(category);
                }
            }
        }

        // Extras are copied in both the explicit and the implicit case.
        if (option.extras != null) {
            // Only Integer, Long, Float, Double, Boolean, Short and String values are copied, each
            // with its matching putExtra overload; null values and other types, such as a
            // Character or a List, are dropped.
            for (String key : option.extras.keySet()) {
                Object value = option.extras.get(key);
                if (value instanceof Integer) {
                    intent.putExtra(key, (int) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (long) value);
                } else if (value instanceof Float) {
                    intent.putExtra(key, (float) value);
                } else if (value instanceof Double) {
                    intent.putExtra(key, (double) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (boolean) value);
                } else if (value instanceof Short) {
                    intent.putExtra(key, (short) value);
                } else if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                }
            }
        }
        return intent;
    }
}
