/*
 * Static entry point for an app-upgrade feature. It holds one shared Config, one UpgradeController
 * and a lazily built OkHttpClient, and forwards check, download, notification and push requests to
 * the controller. Settings go into Prome.config before init, because init hands the controller the
 * HTTP client and a check policy and, when autoCheckUpgrade is true, starts a check at once.
 * getHttpClient builds its client on the first call and caches it in a public static field, so the
 * debug flag read at that moment decides whether the debug interceptor is present for the rest of
 * the run.
 */
package com.lanvitor.android.sdk.prome;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.lanvitor.android.sdk.prome.check.CheckListener;
import com.lanvitor.android.sdk.prome.check.CheckPolicyFactory;
import com.lanvitor.android.sdk.prome.finishmanager.FinishManager;
import com.lanvitor.android.sdk.prome.finishmanager.IPromeFinishCallback;
import com.lanvitor.android.sdk.prome.impl.DfcCheckPolicyFactory;
import com.lanvitor.android.sdk.prome.impl.DfcUpgradePolicy;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.prompt.DefaultPromptHandler;
import com.lanvitor.android.sdk.prome.prompt.PromptHandler;
import com.lanvitor.android.sdk.prome.ui.OldUpgradeViewGetter;
import com.lanvitor.android.sdk.prome.ui.UpgradeViewGetter;
import com.lanvitor.android.sdk.prome.utils.FileUtils;
import com.lanvitor.android.sdk.prome.utils.PromeUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;

import unnamed.DebugInterceptor;
import unnamed.UpgradeController;

public class Prome {

    /**
     * Cached client returned by getHttpClient; because it is public and non-final, a client
     * assigned here before the first call is returned instead of a built one.
     */
    public static OkHttpClient client;

    /**
     * Mutable settings holder; setters return this so calls chain, e.g. new
     * Config().setAppCode(code).setServerType(Config.SERVER_DEBUG).
     */
    public static class Config {

        /**
         * Defaults to true, so the debug client is built unless setDebug(false) runs before the
         * first getHttpClient call.
         */
        public boolean debug = true;                            // 是否开启debug模式，debug模式下会开启网络请求log
        public boolean autoCheckUpgrade = true;                 // 是否自动检查更新

        public String serverHost;                               // 网络域名
        /**
         * Defaults to SERVER_RELEASE (3); setServerType stores any int without checking it against
         * the four constants.
         */
        public int serverType = SERVER_RELEASE;                 // 服务器类型
        public String appVersion;                               // 应用版本
        public String appCode;                                  // 该客户上传到服务器所用的code
        public String subType;                                  // 同一个app在分类中的类型(eg:1级经销商，2级经销商 。。。)
        public boolean hideSuccessToast;                        // 更新成功提示Toast，默认false
        public Config.ITokenGetterCallBack tokenGetter;         // 获取token的回调

        /**
         * 服务器类型：调试
         */
        public static final int SERVER_DEBUG = 1;
        /**
         * 服务器类型：预览
         */
        public static final int SERVER_PREVIEW = 2;
        /**
         * 服务器类型：正式
         */
        public static final int SERVER_RELEASE = 3;
        /**
         * 服务器类型：customer client
         */
        public static final int SERVER_CUSTOMER = 4;


        // 这些页面将不提示升级信息
        public Set<Class<? extends Activity>> nonePromptActivities = new HashSet<>();
        /**
         * Duplicates are ignored by the set. The lock is the Config object currently held in
         * Prome.config, the same monitor canPrompt takes.
         */
        public Config addNonePromptAct(Class<? extends Activity> clz) {
            synchronized (Prome.config) {
                nonePromptActivities.add(clz);
            }
            return this;
        }
        /**
         * True when clz is not in the set; a null clz is accepted by HashSet and returns true
         * unless null was added.
         */
        public boolean canPrompt(Class<? extends Activity> clz) {
            synchronized (Prome.config) {
                return !nonePromptActivities.contains(clz);
            }
        }


        /**
         * 10 * 1024 = 10240 bytes by default.
         */
        public long minProgressStep = 10 * 1024; // 10K        刷新显示的最小进度刻度
        public long minProgressTime = 500; // 0.5s               刷新显示的最小时间间隔

        /**
         * Stays -1 until setLogoResourceId is called.
         */
        public int logoResourceId = -1;
        /**
         * Layout ids default to this library's prome_* layouts.
         */
        public int checkLayoutId = R.layout.prome_upgrade_checking_view;         // 检查更新提示框
        /**
         * Null until setUpgradeLayoutId wraps an id in an OldUpgradeViewGetter;
         * clearUpgradeLayoutId sets it back to null.
         */
        public UpgradeViewGetter upgradeViewGetter = null;
        public int downloadLayoutId = R.layout.prome_download_view;              // 下载更新提示框
        public int wifiHintLayoutId = R.layout.prome_wifi_hint_view;             // 网络提示

        /**
         * Default notification texts, each replaced by its setNotify method.
         */
        public String notifyDownloading = "下载更新";
        public String notifyComplete = "下载完成";
        public String notifyPause = "下载中断";
        public String notifyFail = "下载失败";
        public String notifyInstall = "点击安装";



        // getter

        public boolean isDebug() {
            return debug;
        }
        public boolean isAutoCheckUpgrade() {
            return autoCheckUpgrade;
        }
        public int getServerType() {
            return serverType;
        }
        public String getServerHost() {
            return serverHost;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getAppCode() {
            return appCode;
        }

        public String getSubType() {
            return subType;
        }

        public boolean isHideSuccessToast() {
            return hideSuccessToast;
        }

        public long getMinProgressStep() {
            return minProgressStep;
        }
        public long getMinProgressTime() {
            return minProgressTime;
        }

        public int getLogoResourceId() {
            return logoResourceId;
        }
        public int getCheckLayoutId() {
            return checkLayoutId;
        }

        public UpgradeViewGetter getUpgradeViewGetter() {
            return upgradeViewGetter;
        }

        public int getDownloadLayoutId() {
            return downloadLayoutId;
        }

        public int getWifiHintLayoutId() {
            return wifiHintLayoutId;
        }

        public String getNotifyDownloading() {
            return notifyDownloading;
        }

        public String getNotifyComplete() {
            return notifyComplete;
        }

        public String getNotifyPause() {
            return notifyPause;
        }

        public String getNotifyFail() {
            return notifyFail;
        }

        public String getNotifyInstall() {
            return notifyInstall;
        }

        public ITokenGetterCallBack getTokenGetter() {
            return tokenGetter;
        }

        /**
         * 升级应用名称
         */
        public Config setAppCode(String app) {
            this.appCode = app;
            return this;
        }

        public Config setServerType(int serverType) {
            this.serverType = serverType;
            return this;
        }

        public Config setTokenGetter(Config.ITokenGetterCallBack tokenGetter) {
            this.tokenGetter = tokenGetter;
            return this;
        }

        public Config setServerHost(String serverHost) {
            this.serverHost = serverHost;
            return this;
        }

        /**
         * debug模式，开启网络交互日志
         */
        public Config setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * 设置应用版本
         *
         * @param app 应用版本
         * @return config
         */
        public Config setAppVersion(String app) {
            this.appVersion = app;
            return this;
        }

        public Config setHideSuccessToast(boolean hideSuccessToast) {
            this.hideSuccessToast = hideSuccessToast;
            return this;
        }

        public Config setSubType(String subType) {
            this.subType = subType;
            return this;
        }

        /**
         * 进度监听，更新进度超过这个刻度才调用回调
         *
         * @param minProgressStep 字节（bytes）的单位
         * @return config
         */
        public Config setMinProgressStep(long minProgressStep) {
            this.minProgressStep = minProgressStep;
            return this;
        }

        /**
         * 进度监听，两次回调之间超过这个时间才调用回调
         *
         * @param minProgressTime 毫秒单位
         * @return config
         */
        public Config setMinProgressTime(long minProgressTime) {
            this.minProgressTime = minProgressTime;
            return this;
        }

        public Config setLogoResourceId(int id) {
            this.logoResourceId = id;
            return this;
        }

        /**
         * 是否启动的时候，自动检查更新
         */
        public Config setAutoCheckUpgrade(boolean autoCheckUpgrade) {
            this.autoCheckUpgrade = autoCheckUpgrade;
            return this;
        }

        /**
         * 检查更新提示框的布局ID
         */
        public Config setCheckLayoutId(int id) {
            checkLayoutId = id;
            return this;
        }

        /**
         * 清空自定义界面
         */
        public Config clearUpgradeLayoutId() {
            upgradeViewGetter = null;
            return this;
        }
        /**
         * 升级界面的布局ID
         */
        public Config setUpgradeLayoutId(int id) {
            // Each call replaces any earlier getter with a new OldUpgradeViewGetter for the given
            // id.
            upgradeViewGetter = new OldUpgradeViewGetter(id);
            return this;
        }


        /**
         * 升级中，显示进度的界面
         */
        public Config setDownloadLayoutId(int id) {
            downloadLayoutId = id;
            return this;
        }

        /**
         * wifi切换网络提示-布局id
         *
         * @return this
         */
        public Config setWifiHintLayoutId(int id) {
            wifiHintLayoutId = id;
            return this;
        }

        /**
         * 设置下载通知标题
         */
        public Config setNotifyDownloading(String title) {
            notifyDownloading = title;
            return this;
        }

        /**
         * 设置下载完成通知
         */
        public Config setNotifyComplete(String title) {
            notifyComplete = title;
            return this;
        }

        /**
         * 设置下载暂停通知
         */
        public Config setNotifyPause(String title) {
            notifyPause = title;
            return this;
        }

        /**
         * 设置下载失败通知
         */
        public Config setNotifyFail(String title) {
            notifyFail = title;
            return this;
        }

        /**
         * 设置点击安装通知
         */
        public Config setNotifyInstall(String title) {
            notifyInstall = title;
            return this;
        }

        /**
         * 是否检查更新
         */
        public static boolean shouldAutoCheck(Config config) {
            // Used by init to decide on the automatic check; it reads only autoCheckUpgrade, so a
            // null config throws NullPointerException.
            return config.isAutoCheckUpgrade();
        }
        /**
         * Supplied by the host app through setTokenGetter; Config only stores the callback and
         * returns it from getTokenGetter.
         */
        public interface ITokenGetterCallBack {
            /**
             * 获取token
             *
             * @return 获取app请求接口需要携带的token
             */
            public String getAppToken();
        }
    }

    /**
     * Shared, replaceable settings instance read by init, getHttpClient and getVersionChangeLogH5;
     * the synchronized blocks in Config lock whatever object this field holds at that moment.
     */
    public static Config config = new Config();
    /**
     * Single controller that every forwarding method below calls; it is created when the class
     * loads.
     */
    public final static UpgradeController controller = new UpgradeController();

    /**
     * SDK初始化
     */
    public static void init(Application application) {
        // Default path: builds a DfcCheckPolicyFactory over the shared client, then the next
        // overload adds a DefaultPromptHandler.
        init(application, new DfcCheckPolicyFactory(getHttpClient()));
    }

    /**
     * SDK初始化
     */
    public static void init(Application application, CheckPolicyFactory policy) {
        // Caller-given check policy with the default prompt handler.
        init(application, policy, new DefaultPromptHandler());
    }

    /**
     * SDK初始化
     */
    public static void init(Application application, PromptHandler handler) {
        // Default check policy with a caller-given prompt handler; getHttpClient here may be the
        // call that first builds and caches the client.
        init(application, new DfcCheckPolicyFactory(getHttpClient()), handler);
    }

    /**
     * SDK初始化
     */
    public static void init(Application application, CheckPolicyFactory policy, PromptHandler handler) {
        // The controller is initialized before the automatic check so that check runs with the
        // given policy, handler and client; the automatic check passes tip false.
        controller.initialize(application, policy, handler, getHttpClient());
        if (Config.shouldAutoCheck(config)) {
            checkUpgrade(false);
        }
    }

    /**
     * 设置检查策略工厂
     */
    public static void setCheckPolicyFactory(CheckPolicyFactory policy) {
        controller.setCheckPolicyFactory(policy);
    }

    /**
     * Prome 使用的 http 请求客户端，debug模式下会添加日志拦截器
     */
    public static OkHttpClient getHttpClient() {
        // Built only once: later calls return the same instance even if config.debug has changed
        // since.
        if (client == null) {
            // In debug mode a DebugInterceptor is added as an application interceptor; otherwise a
            // default-built client is used.
            if (config.isDebug()) {
                client = new OkHttpClient.Builder()
                        .addInterceptor(new DebugInterceptor())
                        .build();
            } else {
                client = new OkHttpClient.Builder().build();
            }
        }

        return client;
    }

    /**
     * 主动检查升级
     * 检查结果使用CheckListener的回调
     */
    public static void checkUpgrade(CheckListener listener) {
        // The result arrives through the listener's hasUpgrade, noUpgrade or checkFailed
        // callbacks.
        controller.checkUpgradeWithListener(listener);
    }

    /**
     * 加载最新的Upgrade数据
     */
    public static void loadRemoteUpgradeInfo(PromptHandler promptHandler) {
        // Uses the given handler for this check instead of the one passed to init.
        controller.checkUpgradeWithHandler(promptHandler);
    }

    /**
     * The url and installSelf flag are passed unchanged to the controller's download.
     */
    public static void startDownload(String url, boolean installSelf) {
        controller.downloadUpgrade(url, installSelf);
    }

    public static boolean isPrompting() {
        return controller.isPrompting();
    }

    /**
     * 主动检查升级
     */
    public static void checkUpgrade() {
        // Manual check with tip true, unlike the automatic check started by init, which passes
        // false.
        checkUpgrade(true);
    }

    /**
     * 主动检查升级
     *
     * @param tip true 需要提示         false 不需要提示
     */
    public static void checkUpgrade(boolean tip) {
        controller.checkUpgrade(tip);
    }

    /**
     * 主动检查升级
     */
    public static void checkUpgrade(String biz) {
        // Check for the named biz, always with tip true.
        controller.checkUpgradeFor(true, biz);
    }

    /**
     * 取消下载
     */
    public static void cancelNotification() {
        // Delegates to the controller's cancelDownload.
        controller.cancelDownload();
    }

    public static void showInstallNotification(String apkPath) {
        // The apk path is passed unchanged to the controller as the completed download.
        controller.notifyDownloadComplete(apkPath);
    }

    /**
     * 进行升级检查。
     * @param tip 是否提示
     * @param callback 升级结束的回调函数
     */
    public static void checkUpgrade(boolean tip, IPromeFinishCallback callback) {
        // The finish callback is registered with FinishManager before the check starts, so it is
        // already in place when the check ends.
        FinishManager.INSTANCE.init(callback);
        controller.checkUpgrade(tip);
    }

    /**
     * 通过推送消息进行升级
     * @param str 推送消息的内容
     */
    public static void pushUpgrade(String str){
        // The raw push message content is handed to the controller to parse.
        controller.checkPushUpgrade(str);
    }

    /**
     * 返回获取版本信息的url
     * @return 版本信息的url
     */
    public static String getVersionChangeLogH5() {
        // Joins the policy base URL with the app code and sub type; e.g. appCode shop and subType
        // 1 give <base>/changelog/shop?osType=android&isPublish=true&subType=1, and a null value
        // is formatted as the text null.
        return String.format(Locale.CHINA,
                "%s/changelog/%s?osType=android&isPublish=true&subType=%s",
                DfcUpgradePolicy.getBaseUrl(), config.getAppCode(), config.getSubType());
    }

    /**
     *  返回UpgradeInfo信息
     */
    public static UpgradeInfo getUpgradeInfo() {
        // Reads the upgrade info stored locally at the upgrade file path rather than contacting
        // the server.
        return PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
    }

    public static Context getContext() {
        return controller.getContext();
    }
}
