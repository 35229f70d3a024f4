/*
 * Wraps a Context and reroutes its storage into a per-name sandbox. Each path getter takes the
 * normal location from the wrapped Context and, when the matching flag bits are set, rewrites it
 * with redirectFile, so the package-named directory becomes package/SandBox/sdkName. The
 * constructor attaches the given base, so every super call delegates to it. Four flags pick
 * redirection independently. The stream methods redirect base.getFilesDir() themselves, but the
 * database and preference paths go through the overridden getDatabasePath and getDataDir, so they
 * land in the sandbox only when file redirection is also on.
 */
package com.lanvitor.scs.data.sandbox;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.lanvitor.scs.common.ReflectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class Application2 extends Application {

    // 不执行拦截
    public static final int FLAG_NO_HOOK = 0;
    // 仅使用空Hook类
    public static final int FLAG_EMPTY_HOOK = 1;
    // 文件重定向
    public static final int FLAG_FILE_REDIRECT = 0x1002;
    // 文件输入输出流重定向
    public static final int FLAG_STREAM_REDIRECT = 0x1004;
    // 数据库重定向
    public static final int FLAG_DB_REDIRECT = 0x1008;
    // SharedPreferences重定向
    public static final int FLAG_SP_REDIRECT = 0x1010;
    // 全部重定向
    public static final int FLAG_ALL_REDIRECT = 0x101E;

    /**
     * Original Context, returned by getBaseContext and used where the unredirected files directory
     * is needed as a starting point.
     */
    public Context base;
    /**
     * Set only when base is an Application. Activity-lifecycle and assist-listener registrations
     * are silently dropped while it is null, as for activity wrappers.
     */
    public Application application;
    /**
     * Last path segment of the sandbox directory. It is read on every redirect, so changing it
     * sends later calls to another sandbox.
     */
    public String sdkName = "DEFAULT";
    /**
     * Bitmask checked by the is*Redirect methods. FLAG_ALL_REDIRECT is the union of the four
     * redirect flags.
     */
    public int flags;
    public HookGetSharedPreferences hookGetSharedPreferences;

    /**
     *
     * @param base 源Context
     * @param type activity页面attachBaseContext还是application页面onCreate
     * @param flags 判断是否执行hook，执行哪些类型hook
     */
    public Application2(Context base,Type type,int flags){

        // 存储源Context
        this.base = base;
        this.flags = flags;

        // 设置mBase
        attachBaseContext(base);

        // 如果是application类型，则事先持有Application对象引用
        if(base instanceof Application) application = (Application) this.base;
    }

    @Override
    public Context getBaseContext(){
        // 此为属于sdk基座Application的baseContext
        return base;
    }

    public String[] databaseList() {
        // Lists the parent of the path resolved for the placeholder name SCS, that is, the
        // database directory. A missing or unreadable directory yields an empty array.
        if (!isDbRedirect()) return super.databaseList();

        // 获取重定向数据库地址（自动创建期目录）
        File defaultDatabase = getDatabasePath("SCS");
        String[] databaseList = defaultDatabase.getParentFile().list();
        if (databaseList == null) databaseList = new String[0];
        return databaseList;
    }

    public boolean deleteDatabase(String name) {
        if (!isDbRedirect()) return super.deleteDatabase(name);

        // 获取重定向数据库地址（自动创建期目录）
        File databasePath = getDatabasePath(name);
        return databasePath.delete();
    }

    public boolean deleteFile(String name) {
        if (!isStreamRedirect()) return super.deleteFile(name);

        // 获取重定向输入输出流地址（自动创建期目录）
        File dataDir = redirectFile(base.getFilesDir(), true);
        File f = new File(dataDir, name);
        return f.delete();
    }

    public boolean deleteSharedPreferences(String name) {
        if (!isSpRedirect()) return super.deleteSharedPreferences(name);
        // The shared_prefs directory follows getDataDir, which is sandboxed only under
        // FLAG_FILE_REDIRECT. FLAG_ALL_REDIRECT sets both.
        File prefsDir = new File(getDataDir(), "shared_prefs");
        File f = new File(prefsDir, name + ".xml");
        return f.delete();
    }

    public String[] fileList() {
        if (!isStreamRedirect()) return super.fileList();

        // 获取重定向输入输出流地址（自动创建期目录）
        File filesDir = redirectFile(base.getFilesDir(), true);
        String[] fileList = filesDir.list();
        if (fileList == null) fileList = new String[0];
        return fileList;
    }

    // hook全部系统方法（重写在Application中）
    // 获取ApplicationInfo
    public ApplicationInfo getApplicationInfo(){
        try {
            // Any failure from the wrapped Context is printed and replaced by an empty
            // ApplicationInfo, so callers never get an exception here.
            return super.getApplicationInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApplicationInfo();
    }

    public File getCacheDir() {
        File cacheDir = super.getCacheDir();
        // All directory getters share this shape: take the superclass value, then rewrite it and
        // create it only under FLAG_FILE_REDIRECT. A null from super stays null because
        // redirectFile returns null.
        if (isFileRedirect()) cacheDir = redirectFile(cacheDir, true);
        return cacheDir;
    }

    public File getCodeCacheDir() {
        File codeCacheDir = super.getCodeCacheDir();
        if (isFileRedirect()) codeCacheDir = redirectFile(codeCacheDir, true);
        return codeCacheDir;
    }

    public File getDataDir() {
        File dataDir = super.getDataDir();
        if (isFileRedirect()) dataDir = redirectFile(dataDir, true);
        return dataDir;
    }

    public File getDatabasePath(String name) {
        File databasePath = super.getDatabasePath(name);
        // Redirected without the directory flag, so only the parent directory is created and the
        // database file itself is not.
        if (isFileRedirect()) databasePath = redirectFile(databasePath);
        return databasePath;
    }

    public File getDir(String name, int mode) {
        // Under redirection the directory is a subfolder called name inside the files directory,
        // rewritten into the sandbox. mode is not used on this path.
        if (isFileRedirect()) return redirectFile(new File(super.getFilesDir(), name), true);
        return super.getDir(name, mode);
    }

    public File getExternalCacheDir() {
        File externalCacheDir = super.getExternalCacheDir();
        if (isFileRedirect()) externalCacheDir = redirectFile(externalCacheDir, true);
        return externalCacheDir;
    }

    public File[] getExternalCacheDirs() {
        File[] externalCacheDirs = super.getExternalCacheDirs();
        // redirectFiles keeps length and order, and a null entry stays null.
        if (isFileRedirect()) externalCacheDirs = redirectFiles(externalCacheDirs, true);
        return externalCacheDirs;
    }

    public File getExternalFilesDir(String type) {
        File externalFilesDir = super.getExternalFilesDir(type);
        if (isFileRedirect()) externalFilesDir = redirectFile(externalFilesDir, true);
        return externalFilesDir;
    }

    public File[] getExternalFilesDirs(String type) {
        File[] externalFilesDirs = super.getExternalFilesDirs(type);
        if (isFileRedirect()) externalFilesDirs = redirectFiles(externalFilesDirs, true);
        return externalFilesDirs;
    }

    public File[] getExternalMediaDirs() {
        File[] externalMediaDirs = super.getExternalMediaDirs();
        if (isFileRedirect()) externalMediaDirs = redirectFiles(externalMediaDirs, true);
        return externalMediaDirs;
    }

    public File getFileStreamPath(String name) {
        File fileStreamPath = super.getFileStreamPath(name);
        if (isFileRedirect()) fileStreamPath = redirectFile(fileStreamPath);
        return fileStreamPath;
    }

    public File getFilesDir() {
        File filesDir = super.getFilesDir();
        if (isFileRedirect()) filesDir = redirectFile(filesDir, true);
        return filesDir;
    }

    public HookGetSharedPreferences getHookGetSharedPreferences() {
        return hookGetSharedPreferences;
    }

    public File getNoBackupFilesDir() {
        File noBackupFilesDir = super.getNoBackupFilesDir();
        if (isFileRedirect())
            noBackupFilesDir = redirectFile(noBackupFilesDir, true);
        return noBackupFilesDir;
    }

    public File getObbDir() {
        File obbDir = super.getObbDir();
        if (isFileRedirect()) obbDir = redirectFile(obbDir, true);
        return obbDir;
    }

    public File[] getObbDirs() {
        File[] obbDirs = super.getObbDirs();
        if (isFileRedirect()) obbDirs = redirectFiles(obbDirs, true);
        return obbDirs;
    }

    public String getSdkName() {
        return sdkName;
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        SharedPreferences sp;
        if (isSpRedirect()) {
            // 获取重定向shared_prefs xml文件地址（自动创建期目录）
            File prefsDir = new File(getDataDir(), "shared_prefs");
            if (!prefsDir.exists()) prefsDir.mkdirs();
            File f = new File(prefsDir, name + ".xml");

            // 通过反射获取源Context以File为参数的getSharedPreferences方法
            Method method = null;
            // Picks the first public getSharedPreferences overload whose first parameter is File,
            // so that preferences can be opened from an explicit redirected file.
            for (Method m : base.getClass().getMethods()) {
                if (m.getName().equals("getSharedPreferences")) {
                    Class<?>[] types = m.getParameterTypes();
                    if (types.length != 0 && types[0].getName().equals(File.class.getName())) {
                        method = m;
                        break;
                    }
                }
            }

            // If no File overload was found, method is null. callMethod then logs the failure and
            // sp becomes null.
            sp = ReflectUtils.callMethod(method, base, f, mode);
        } else {
            sp = super.getSharedPreferences(name, mode);
        }

        // The hook sees both redirected and ordinary results and may wrap or replace them.
        if (hookGetSharedPreferences != null)
            sp = hookGetSharedPreferences.onHook(sp);
        return sp;
    }

    public boolean moveDatabaseFrom(Context sourceContext, String name) {
        // Not affected by the flags; moves still use the wrapped Context's own locations.
        return super.moveDatabaseFrom(sourceContext, name);
    }

    public boolean moveSharedPreferencesFrom(Context sourceContext, String name) {
        return super.moveSharedPreferencesFrom(sourceContext, name);
    }

    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        if (!isStreamRedirect()) return super.openFileInput(name);

        // 获取重定向输入输出流地址（自动创建期目录）
        File filesDir = redirectFile(base.getFilesDir(), true);
        File f = new File(filesDir, name);
        return new FileInputStream(f);
    }

    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        if (!isStreamRedirect()) return super.openFileOutput(name, mode);

        // Names with a separator are refused so a stream cannot escape the redirected files
        // directory.
        if (name.contains("/")) {
            throw new IllegalArgumentException(
                    "File " + name + " contains a path separator");
        }
        // 获取重定向输入输出流地址（自动创建期目录）
        File filesDir = redirectFile(base.getFilesDir(), true);
        File f = new File(filesDir, name);
        // Only a mode exactly equal to MODE_APPEND appends. Any other value truncates the file.
        return new FileOutputStream(f, mode == Context.MODE_APPEND);
    }

    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        if (!isDbRedirect())
            return super.openOrCreateDatabase(name, mode, factory);

        // 获取重定向数据库地址（自动创建期目录）
        File databasePath = getDatabasePath(name);

        // 创建数据库不存在时
        if (!databasePath.exists()) {
            try {
                // Creates an empty file first because openDatabase below is called with flags 0,
                // that is, read-write without a create flag. An IOException here is only printed.
                databasePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // mode is ignored on the redirected path; only factory is passed on.
        return SQLiteDatabase.openDatabase(databasePath.getPath(), factory, 0);
    }

    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        if (!isDbRedirect())
            return super.openOrCreateDatabase(name, mode, factory, errorHandler);

        // 获取重定向数据库地址（自动创建期目录）
        File databasePath = getDatabasePath(name);

        // 创建数据库不存在时
        if (!databasePath.exists()) {
            try {
                databasePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Same as the three-argument form, but the error handler is passed to openDatabase.
        return SQLiteDatabase.openDatabase(databasePath.getPath(), factory, 0, errorHandler);
    }

    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (application != null) application.registerActivityLifecycleCallbacks(callback);
    }

    public void registerComponentCallbacks(ComponentCallbacks callback) {
        // Component callbacks always go straight to base, whether it is an Application or an
        // Activity's original context.
        base.registerComponentCallbacks(callback);
    }

    @TargetApi(18)
    public void registerOnProvideAssistDataListener(OnProvideAssistDataListener callback) {
        if (application != null) application.registerOnProvideAssistDataListener(callback);
    }

    public void setHookGetSharedPreferences(HookGetSharedPreferences hookGetSharedPreferences) {
        this.hookGetSharedPreferences = hookGetSharedPreferences;
    }

    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (application != null) application.unregisterActivityLifecycleCallbacks(callback);
    }

    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        base.unregisterComponentCallbacks(callback);
    }

    @TargetApi(18)
    public void unregisterOnProvideAssistDataListener(OnProvideAssistDataListener callback) {
        if (application != null) application.unregisterOnProvideAssistDataListener(callback);
    }

    public final File redirectFile(File file) {
        return redirectFile(file, false);
    }

    /**
     * Walks up from file to the first ancestor named like the package, then replaces the package
     * name in that ancestor's path. For example, with package com.test.app and sdkName X,
     * /data/user/0/com.test.app/files becomes /data/user/0/com.test.app/SandBox/X/files.
     */
    public final File redirectFile(File file, boolean directory) {
        if (file == null) return null;
        // 获取本应用包名路径及之前文件目录
        String packageName = base.getPackageName();  // com.test.app
        File target = file;
        while (true) {
            if (target.getName().equals(packageName)) {  // 找到本应用包名
                // String.replace changes every occurrence of the package name in the ancestor's
                // absolute path, not only the last segment.
                File redirected = new File(target.getAbsolutePath()
                        .replace(packageName, packageName + File.separator + "SandBox" + File.separator + sdkName));
                file = new File(file.getAbsolutePath()
                        .replace(target.getAbsolutePath(), redirected.getAbsolutePath()));
                break;
            }
            target = target.getParentFile();
            // The walk ends at the filesystem root. If no ancestor matches, file is returned
            // unchanged but is still created below.
            if (target == null || target.getName().equals("/")) break;
        }

        // 检查重定向文件是否存在
        if (directory) {
            // Directories are created in full. For plain files only the parent is created, so
            // later opens and creates can succeed.
            if (!file.exists()) file.mkdirs();
        } else {
            File parent = file.getParentFile();
            if (!parent.exists()) parent.mkdirs();
        }
        return file;
    }

    public final File[] redirectFiles(File[] files, boolean directory) {
        if (files != null) {
            // An empty array is returned as given, and a null array gives null.
            if (files.length == 0) return files;
            File[] redirectFiles = new File[files.length];
            for (int i = 0, length = files.length; i < length; i++)
                redirectFiles[i] = redirectFile(files[i], directory);
            return redirectFiles;
        }
        return null;
    }

    /**
     * Each check needs all bits of its flag, since the redirect flags share 0x1000. With
     * FLAG_EMPTY_HOOK (1) this check and the other three are false.
     */
    public final boolean isDbRedirect() {
        return (flags & FLAG_DB_REDIRECT) == FLAG_DB_REDIRECT;
    }

    public final boolean isFileRedirect() {
        return (flags & FLAG_FILE_REDIRECT) == FLAG_FILE_REDIRECT;
    }

    public final boolean isSpRedirect() {
        return (flags & FLAG_SP_REDIRECT) == FLAG_SP_REDIRECT;
    }

    public final boolean isStreamRedirect() {
        return (flags & FLAG_STREAM_REDIRECT) == FLAG_STREAM_REDIRECT;
    }

    public enum Type {
        ACTIVITY,APPLICATION;
    }

    public interface HookGetSharedPreferences {
        SharedPreferences onHook(SharedPreferences sharedPreferences);
    }
}
