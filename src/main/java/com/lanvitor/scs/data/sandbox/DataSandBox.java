/*
 * Process-wide registry that installs the sandbox. init stores the real Application, registers an
 * activity-lifecycle listener on it, and returns either that Application or an Application2 built
 * from it. initThirdPartySdk builds and caches one fully redirected Application2 per SDK name.
 * When any Activity is created, the listener swaps its mBase for an Application2 through
 * reflection. The wrapper is fully redirected to the owning SDK's sandbox if the Activity's class
 * was registered with addThirdPartyActivity, and otherwise uses the no-redirect flag. init has to
 * run first, since both paths read application.
 */
package com.lanvitor.scs.data.sandbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvitor.scs.common.ReflectUtils;

import java.util.HashMap;
import java.util.Map;

public class DataSandBox {

    /**
     * Created lazily on first getInstance without locking.
     */
    public static DataSandBox instance;

    // 第三方SDK启动Activity名称列表
    public Map<String, String> thirdPartyActivities = new HashMap<>();
    // 沙盒适配行为
    public Application2 sandboxApplication;
    public Application application;

    /**
     * One wrapper per SDK name, so repeat calls share the same sandbox instance.
     */
    public Map<String, Application2> sdkApplications = new HashMap<>();

    public static DataSandBox getInstance() {
        if (instance == null) {
            instance = new DataSandBox();
        }
        return instance;
    }

    public void addThirdPartyActivity(String sdkName, String activity) {
        thirdPartyActivities.put(activity, sdkName);
    }

    public Application2 initThirdPartySdk(String sdkName) {
        return initThirdPartySdk(sdkName, null);
    }

    public Application2 initThirdPartySdk(String sdkName, InitCallback callback) {
        // 默认开启所有重定向
        if (sdkApplications.containsKey(sdkName)) {
            Application2 app = sdkApplications.get(sdkName);
            return app;
        }

        int flag = Application2.FLAG_ALL_REDIRECT;
        Application2 app =
                new Application2(application, Application2.Type.APPLICATION, flag);
        app.setSdkName(sdkName);
        sdkApplications.put(sdkName, app);
        if (null != callback) {
            // The callback gets the wrapper after its name is set and it is cached.
            callback.initSdkInHere(app);
        }
        return app;
    }

    public Application init(Application app) {
        return init(app, Application2.FLAG_NO_HOOK);
    }

    public Application init(Application app, int flag) {
        application = app;
        // Each call registers another listener, so calling init twice wraps activities through two
        // listeners.
        registerActivityCallbacks();
        Application target = application;
        // FLAG_NO_HOOK hands back the real Application. Any other flag returns the sandbox
        // wrapper, which callers must use in its place.
        if (Application2.FLAG_NO_HOOK != flag) {
            sandboxApplication = new Application2(application, Application2.Type.APPLICATION, flag);
            target = sandboxApplication;
        }
        return target;
    }



    public final void registerActivityCallbacks() {
        // 替换activity的context对象
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                String now = activity.getClass().getName();
                // Exact class-name match, so subclasses of a registered Activity are not treated
                // as third-party.
                if (thirdPartyActivities.containsKey(now)) {
                    wrapActivityBase(activity, thirdPartyActivities.get(now), Application2.FLAG_ALL_REDIRECT);
                } else {
                    // With a null name the wrapper keeps the DEFAULT sdkName, and FLAG_EMPTY_HOOK
                    // makes every redirect check false.
                    wrapActivityBase(activity, null, Application2.FLAG_EMPTY_HOOK);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public final void wrapActivityBase(Activity activity, String sdkName, int flag) {
        // 已替换过mContext对象，跳过执行
        if (activity.getBaseContext() instanceof Application2) return;

        // 通过反射获取ContextWrapper mBase值
        Context base = ReflectUtils.getField(activity, "mBase");

        // mBase为空或已是Application2实例，跳过执行
        if (base == null || base instanceof Application2) return;

        Application2 wrapper = new Application2(base, Application2.Type.ACTIVITY, flag);

        // 空Hook时沿用沙盒Application的SharedPreferences钩子
        if (flag == Application2.FLAG_EMPTY_HOOK && sandboxApplication != null)
            if (sandboxApplication.getHookGetSharedPreferences() != null)
                wrapper.setHookGetSharedPreferences(sandboxApplication.getHookGetSharedPreferences());

        // 对于第三方SDK启动的activity，设置当前activity所属主SDK名称
        if (!TextUtils.isEmpty(sdkName)) wrapper.setSdkName(sdkName);

        // 获取Activity成员变量mBase并设置新值（通过反射）
        ReflectUtils.setFiled(activity, wrapper, "mBase");
    }

    public interface InitCallback {
        void initSdkInHere(Application application);
    }
}
