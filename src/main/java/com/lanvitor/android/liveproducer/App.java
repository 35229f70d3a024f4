/*
 * Application subclass that, in the app's main process only, sets up the shared kit, storage,
 * route table, the account-aware SDK, the upgrade checker, analytics and the streaming
 * environment, in that order. attachBaseContext publishes instance first, and onCreate then fills
 * application and handler. So getInstance and getHandler give null before onCreate gets that far,
 * and in any other process. StorageHelper is initialized before initSdk because the SDK's account
 * callback reads the stored uid and token.
 */
package com.lanvitor.android.liveproducer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.qiniu.pili.droid.streaming.StreamingEnv;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.login.kuaishou.KuaiShouLoginActivity;
import com.lanvitor.android.liveproducer.login.taobao.TaoBaoLoginActivity;
import com.lanvitor.android.liveproducer.splash.SplashActivity;
import com.lanvitor.android.liveproducer.ui.webview.WebActivity;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.router.core.Router;
import com.lanvitor.android.sdk.dataupload.collect.entity.ExtraMetaInfo;
import com.lanvitor.android.sdk.dataupload.upload.UploadManager;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;
import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.sdkbase.AccountInfo;
import com.lanvitor.android.sdk.sdkbase.BuildType;
import com.lanvitor.android.sdk.sdkbase.Sdk;
import com.lanvitor.scs.kit.InitConfig;
import com.lanvitor.scs.kit.SCSKit;

public class App extends MultiDexApplication {

    /**
     * Set from the value SCSKit's init returns, not from this, and only in the main process.
     */
    public static Application application;
    public static App instance;
    /**
     * Created on the thread running onCreate, so posted work runs on the main thread; it stays
     * null in secondary processes.
     */
    public Handler handler;

    /**
     * Reads through instance, which attachBaseContext sets; the handler itself exists only once
     * onCreate passes the process check.
     */
    public static Handler getHandler() {
        return instance.handler;
    }

    /**
     * 获取 Application
     */
    public static Application getInstance() {
        return application;
    }

    /**
     * Matches this pid against the running process list. It returns null if no entry matches or
     * the lookup throws, and onCreate treats null as not the main process.
     */
    public final String getCurrentProcessName() {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    public final void initSdk() {

        BuildType buildType = BuildType.PROD;
        // Any build type other than preview or debug, including release, keeps PROD.
        if (BuildConfig.BUILD_TYPE.equals("preview")) {
            buildType = BuildType.PRE;
        } else if (BuildConfig.BUILD_TYPE.equals("debug")) {
            buildType = BuildType.DEV;
        }

        Sdk.init(this, buildType, new Sdk.LazyInitial() {
            @Override
            public AccountInfo getAccountInfo() {
                // Called by the SDK whenever it needs the account, so it reads the current stored
                // login each time. A null or empty uid yields NOT_LOGIN rather than an account
                // with empty fields.
                if (!TextUtils.isEmpty(StorageHelper.getInstance().getUid()))
                    return new AccountInfo(StorageHelper.getInstance().getUid(), StorageHelper.getInstance().getAppToken(), "", "");
                else
                    return AccountInfo.NOT_LOGIN;
            }
        });
    }

    public final void initAnalytics() {
        MobStat.init(this, Constants.EVENT_PLATFORM);
        UploadManager.init(this, new ExtraMetaInfo.Builder()
                .build()
        );
    }

    public final void initProme() {

        // Every config setter must run before Prome.init at the end of this method, or the upgrade
        // checker starts with defaults.
        Prome.config
                .setAutoCheckUpgrade(true)
                .setHideSuccessToast(true) // 是否隐藏检查更新过程中的提示信息（包含没有新版本的提示）
                .addNonePromptAct(SplashActivity.class) // 不触发检查升级的页面
                .setServerType(Prome.Config.SERVER_CUSTOMER)
                .setDebug(false)
                .setAppCode("YOUR_APP_CODE");

        // A prome.host system property overrides the per-variant default host; debug and any
        // unlisted build type fall to the dev host.
        String variant = BuildConfig.BUILD_TYPE;
        switch (variant) {
            case "release":
                Prome.config.setServerHost(System.getProperty("prome.host", "https://upgrade-release.example"));
                break;
            case "preview":
                Prome.config.setServerHost(System.getProperty("prome.host", "https://upgrade-preview.example"));
                break;
            default:
                Prome.config.setServerHost(System.getProperty("prome.host", "https://upgrade-dev.example"));
        }

        Prome.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getCurrentProcessName();
        // Secondary processes return here and skip every init below, leaving application and
        // handler null.
        if (processName == null || !processName.equals(getApplicationInfo().processName))
            return;

        // init scs
        InitConfig initConfig = new InitConfig();
        initConfig.setUseSPConfig(false);
        initConfig.setAllowRootDevice(true);
        application = SCSKit.getInstance().init(instance, initConfig);
        handler = new Handler();

        // init storage helper
        StorageHelper.getInstance().init(this);
        // Maps route names to activity classes; Router lookups must use exactly these names.
        Router.register("KuaiShouLoginSms", KuaiShouLoginActivity.class);
        Router.register("TaobaoLogin", TaoBaoLoginActivity.class);
        Router.register("webv", WebActivity.class);

        // init sdk
        initSdk();

        initProme();

        initAnalytics();

        //init Qiniu Live Droid
        StreamingEnv.init(getApplicationContext());
    }

}
