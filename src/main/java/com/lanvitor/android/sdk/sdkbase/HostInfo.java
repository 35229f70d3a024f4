/*
 * Gathers the host app's identity once, at construction. It stores the Application, the chosen
 * BuildType, two values that SdkUtils looks up by meta-data key, and the version code and name.
 * All are final fields served by plain getters, so later changes to the host are not picked up.
 */
package com.lanvitor.android.sdk.sdkbase;

import android.app.Application;

import androidx.annotation.NonNull;

import unnamed.SdkUtils;

/**
 * 主体信息
 */
@SuppressWarnings("WeakerAccess")
public final class HostInfo {
    public final BuildType buildType;
    public final int versionCode;
    public final String versionName;
    public final String scheme;
    public final String appName;
    public final Application application;

    public HostInfo(Application application, BuildType buildType) {
        SdkUtils.checkNotNull(application);
        this.application = application;
        SdkUtils.checkNotNull(buildType);
        this.buildType = buildType;
        // Each value is read once under a fixed key and then kept for the life of this object.
        this.appName = SdkUtils.getMetaData(application, "com.lanvitor.sdk.appName", true);
        this.scheme = SdkUtils.getMetaData(application, "com.lanvitor.sdk.scheme", true);
        this.versionCode = SdkUtils.getVersionCode(this.application);
        this.versionName = SdkUtils.getVersionName(this.application);
    }

    @NonNull
    public BuildType getBuildType() {
        return buildType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    @NonNull
    public String getScheme() {
        return scheme;
    }

    @NonNull
    public String getAppName() {
        return appName;
    }

    @NonNull
    public Application getApplication() {
        return this.application;
    }
}
