package com.lanvitor.android.sdk.mobstat.lib;

/**
 * 通用资源文件
 */
public final class R {
    public static final class string {
        public static final int app_name = 2131755039;

    }
}
