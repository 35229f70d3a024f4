/*
 * Holds shared string and int constants: analytics event ids, intent extra names, keys, cookie
 * names and fixed URLs. Screens use them as keys, so a value written under one name is read back
 * under the same one.
 */
package com.lanvitor.android.liveproducer.common;

public class Constants {

    /**
     * Passed to MobStat.init as the platform id for analytics.
     */
    public static final String EVENT_PLATFORM = "PLATFORM_ZBBL_ANDROID";

    public static final String EVENT_LOGIN_TB_V = "ZBBL_LOGIN_TB_V";
    public static final String EVENT_LOGIN_KS_C = "ZBBL_LOGIN_KS_C";
    public static final String EVENT_LOGIN_SZ_V = "ZBBL_LOGIN_SZ_V";

    public static final String EVENT_ZBJSZ_VIDEO_C = "ZBBL_ZBJSZ_VIDEO_C";
    public static final String EVENT_ZBJSZ_PICTURE_C = "ZBBL_ZBJSZ_PICTURE_C";
    public static final String EVENT_ZBJSZ_TTU_C = "ZBBL_ZBJSZ_TTU_C";

    public static final String EVENT_ZBJSZ_DONE_C = "ZBBL_ZBJSZ_DONE_C";

    /**
     * Logged together with the platform through MobStatUtils.onEvent when start or cancel is
     * tapped on the countdown screen.
     */
    public static final String EVENT_ZBJKB_START_C = "ZBBL_ZBJKB_START_C";
    public static final String EVENT_ZBJKB_STOP_C = "ZBBL_ZBJKB_STOP_C";

    /**
     * An empty JSON object literal.
     */
    public static final String DEFAULT_OBJECT_VALUE = "{}";

    public static final String URL_APP_PROTOCOL = "https://www.baidu.com";

    public static final String URL_TAOBAO_LOGIN = "https://login.m.taobao.com/login.htm?redirectURL=https%3A%2F%2Fm.taobao.com%2F";

    public static final String COOKIE_NAME_UNB = "unb";
    public static final String COOKIE_NAME_COOKIE2 = "cookie2";

    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String KEY_APP_LOGIN = "is_app_login";
    public static final String KEY_APP_TOKEN = "app_login_token";
    public static final String KEY_APP_UID = "app_login_uid";
    public static final String KEY_TAOBAO_LOGIN = "is_taobao_login";
    public static final String KEY_ACCOUNT_TYPE = "account_beta";
    public static final String KEY_KUAISHOU_LOGIN_INFO = "kuaishou_login_info";
    public static final String EXTRA_KUAISHOU_USERS = "kuaishou_users";
    public static final String EXTRA_KUAISHOU_USER_ID = "kuaishou_user_id";
    public static final String EXTRA_KUAISHOU_CAPTCHA_TOKEN = "kuaishou_captcha_token";
    /**
     * Read with getIntExtra and a default of 0 on the live end screen.
     */
    public static final String EXTRA_LIVE_DURATION = "EXTRA_LIVE_DURATION";
    /**
     * This and EXTRA_LIVE_SETTINGS carry a Serializable Platform and LiveSetting, forwarded
     * unchanged from the countdown screen to LiveActivity.
     */
    public static final String EXTRA_LIVE_PLATFORM = "live_platform";
    public static final String EXTRA_LIVE_SETTINGS = "EXTRA_LIVE_SETTINGS";
    public static final String KEY_LIVE_DURATION = "live_duration";
    public static final String KEY_LIVE_ID = "live_id";
    public static final String KEY_LIVE_SETTING = "live_setting";
    public static final String KEY_CHECK_PROTOCOL = "check_protocol";
    public static final String KEY_USER_PHONE = "user_phone";
    /**
     * Kept apart from BaseActivity's request codes, which start at 10000.
     */
    public static final int REQUEST_KUAISHOU_ACCOUNT_CHOOSE = 1000;
}
