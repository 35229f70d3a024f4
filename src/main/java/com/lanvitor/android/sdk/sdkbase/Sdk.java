/*
 * Static entry point that holds the HostInfo and account provider set by init, with shortcuts to
 * the shared account event objects and to a GlobalPool group named "sdk". Until init runs,
 * getHostInfo and getLazyPattern return null. BaseUrlSelector.select depends on getHostInfo when
 * no custom URL is set.
 */
package com.lanvitor.android.sdk.sdkbase;

import android.app.Application;

import androidx.annotation.NonNull;

import com.lanvitor.android.utils.GlobalPool;

import unnamed.SdkUtils;

/**
 * SDK基础服务
 */
public final class Sdk {
    public static HostInfo hostInfo;
    public static LazyInitial lazyInitial;

    /**
     * 在Application中完成初始化
     *
     * @param application 外部的Application实例
     * @param defaultType 缺省的BuildType声明
     * @param initial     回调接口
     */
    public static void init(Application application, BuildType defaultType, LazyInitial initial) {
        // The HostInfo is built before the callback is stored, so a second init call replaces
        // both.
        Sdk.hostInfo = new HostInfo(application, defaultType);
        SdkUtils.checkNotNull(initial);
        Sdk.lazyInitial = initial;
    }

    /**
     * @return 产品及版本信息
     */
    public static HostInfo getHostInfo() {
        return Sdk.hostInfo;
    }

    public static LazyInitial getLazyPattern() {
        return Sdk.lazyInitial;
    }

    public static GlobalPool defaultGroup() {
        return GlobalPool.group("sdk");
    }

    public static AccountLogEvent accountObservable() {
        return AccountLogEvent.instance;
    }

    public static AccountLogEvent.Notifier accountNotifier() {
        return AccountLogEvent.Notifier.instance;
    }

    public interface LazyInitial {
        /**
         * @return 当前的用户信息
         */
        @NonNull
        AccountInfo getAccountInfo();
    }
}
