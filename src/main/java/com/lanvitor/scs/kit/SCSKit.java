/*
 * Initializes the security kit for a host Application and returns the Application the host should
 * use from then on. It logs when the network security config is not the library's, initializes
 * BaseCapabilityKit, and, if InitConfig asks for it, swaps in a sandboxed Application whose
 * SharedPreferences pass through MigrateHelper. It then builds the shared Sai instance, which
 * supplies the global HTTP interceptor, per-request headers from SCSTool and an SSL socket
 * factory. In builds that are not fully debug it also installs the signature and root check. Any
 * throwable during init returns the original application.
 */
package com.lanvitor.scs.kit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.lanvitor.android.sai2.sai.Sai;
import com.lanvitor.android.sai2.sai.bean.CustomHeaderOption;
import com.lanvitor.android.sdk.lib_device_control.BaseCapabilityKit;
import com.lanvitor.scs.common.ReflectUtils;
import com.lanvitor.scs.data.sandbox.Application2;
import com.lanvitor.scs.data.sandbox.DataSandBox;
import com.lanvitor.scs.data.storage.MigrateHelper;
import com.lanvitor.scs.env.check.SCSBreakJailCheck;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import retrofit2.GlobalExtPool;
import retrofit2.Retrofit;
import retrofit2.ext.OnRetrofitBuildListener;

public class SCSKit {
    public static SCSKit instance;

    public static SCSKit getInstance() {
        if (instance == null) {
            instance = new SCSKit();
        }
        return instance;
    }

    /**
     * Reads DEBUG from the app's generated BuildConfig class by reflection; any failure, such as a
     * missing class or field, counts as a debug build.
     */
    public final boolean isDebugBuild(Context context) {
        String buildConfig = context.getPackageName() + ".BuildConfig";
        try {
            Class<?> buildConfigClass = Class.forName(buildConfig);
            Field debugField = ReflectUtils.findField(buildConfigClass, "DEBUG");
            debugField.setAccessible(true);
            return (boolean) debugField.get(null);
        } catch (Throwable throwable) {
            return true;
        }
    }

    /**
     * Any exception while reading the flags counts as debuggable.
     */
    public final boolean isDebuggable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The checks are skipped only when both tests say debug: with a debug BuildConfig in a
     * non-debuggable package, !true || !false is true and the checks run.
     */
    public final boolean shouldCheckEnv(Context context) {
        return !isDebugBuild(context) || !isDebuggable(context);
    }

    /**
     * Returns the sandbox Application for the tag without running any init callback.
     */
    public Application getApplication(String tag) {
        return DataSandBox.getInstance().initThirdPartySdk(tag, null);
    }

    public Application init(Application application) {
        return init(application, new InitConfig());
    }

    /**
     * Wraps the caller's callback so that a null callback is allowed.
     */
    public Application initThirdPartySdk(String tag, final InitCallback initCallback) {
        return DataSandBox.getInstance().initThirdPartySdk(tag, new DataSandBox.InitCallback() {
            @Override
            public void initSdkInHere(Application application) {
                if (initCallback != null) {
                    initCallback.initSdkInHere(application);
                }
            }
        });
    }

    public interface InitCallback {
        void initSdkInHere(Application application);
    }

    /**
     * Besides the break-jail check, registers a listener that gives every OkHttpClient built
     * through GlobalExtPool the Sai SSL socket factory and trust manager.
     */
    public final void initBreakJailCheck(Application application, final boolean allowRootDevice) {
        // The root policy comes from InitConfig, and an activity whose class is
        // "com.lanvitor.apps.brace.SplashActivity" never triggers the warning dialog.
        SCSBreakJailCheck.getInstance().init(application, new SCSBreakJailCheck.DefaultResultProcess(application) {
            @Override
            public boolean isAllowRootDevice() {
                return allowRootDevice;
            }

            @Override
            public boolean isFilterActivity(Activity activity) {
                if (activity != null && "com.lanvitor.apps.brace.SplashActivity".equals(activity.getClass().getName())) {
                    return true;
                }
                return super.isFilterActivity(activity);
            }
        });
        // The listener reads the sai field only when a client is built, so init must assign sai
        // before this method runs.
        GlobalExtPool.addOnRetrofitBuildListener(new OnRetrofitBuildListener() {
            @Override
            public void onCreateRetrofit(Retrofit.Builder builder, Call.Factory callFactory) {

            }

            @Override
            public void onCreateOkHttpClient(OkHttpClient.Builder builder) {
                builder.sslSocketFactory(sai.generateFilteredSSLSocketFactory(), sai.generateSaiTrustManager());
            }
        });
    }

    public Sai sai;

    public Application init(Application application, InitConfig initConfig) {
        try {
            // Only logs warnings; a mismatched config does not stop initialization.
            checkNetworkSecurityConfig(application);
            BaseCapabilityKit.init(application);

            boolean shouldCheckEnv = shouldCheckEnv(application);
            Application targetApplication = application;
            // With SP config on, the sandbox replaces the host Application, and each
            // SharedPreferences it hands out is first passed to MigrateHelper.migrate.
            if (initConfig.isUseSPConfig()) {
                targetApplication = DataSandBox.getInstance().init(application, Application2.FLAG_EMPTY_HOOK);
                if (targetApplication instanceof Application2) {
                    final Application2 sandbox = (Application2) targetApplication;
                    sandbox.setHookGetSharedPreferences(new Application2.HookGetSharedPreferences() {
                        @Override
                        public SharedPreferences onHook(SharedPreferences sp) {
                            return MigrateHelper.migrate(sandbox, sp);
                        }
                    });
                }
            }
            // Sai is built from the original application, not the sandbox; each request's headers
            // come from SCSTool.getSCSHeader over the request bytes with the full fingerprint, and
            // the RN SSL check is turned on only when the environment is checked.
            sai = new Sai.Builder(application)
                .whiteList(Collections.<String>emptyList())
                .enableRNInterceptor(true)
                .setCustomHeaderOption(new CustomHeaderOption() {
                    @Override
                    public Map<String, String> option(String s) {
                        return SCSTool.getSCSHeader(s.getBytes(), true);
                    }
                })
                .enableRNSSlCheck(shouldCheckEnv)
                .build();
            // The interceptor is added whether or not the environment checks run.
            GlobalExtPool.addGlobalHttpInterceptor(sai.generateSaiHttpInterceptor());
            if (shouldCheckEnv) {
                // The check is given the sandbox Application when one was created, so the
                // lifecycle callbacks are registered on it.
                initBreakJailCheck(targetApplication, initConfig.isAllowRootDevice());
            }
            return targetApplication;
        } catch (Throwable e) {
            // Steps that finished before the error stay in effect, but the caller gets the
            // original application, not the sandbox.
            e.printStackTrace();
            return application;
        }
    }

    /**
     * Compares the library's expected resource id with the networkSecurityConfigRes field of
     * ApplicationInfo, read by reflection, and only logs when it is missing or different.
     */
    public final void checkNetworkSecurityConfig(Application application) {
        int expect = R.xml.sai_network_security_config;
        Integer symbol = ReflectUtils.getField(application.getApplicationInfo(), "networkSecurityConfigRes");
        if (symbol == null) {
            Log.w("SCSKit", "Cannot found networkSecurityConfigRes config");
        } else if (expect != symbol) {
            Log.w("SCSKit", "Not set sai networkSecurityConfigRes config, But " +
                    application.getResources().getResourceName(expect));
        }
    }
}
