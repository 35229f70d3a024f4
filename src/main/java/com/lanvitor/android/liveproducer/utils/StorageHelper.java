package com.lanvitor.android.liveproducer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.model.LiveSetting;
import com.lanvitor.android.liveproducer.net.model.AppLoginInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地存储：登录信息、第三方平台登录、直播设置与时长（SharedPreferences，淘宝登录态取自CookieManager）
 */
public class StorageHelper {
    public static final String PREFS_NAME = "liveproducer";
    public static final String TAOBAO_COOKIE_URL = "https://m.taobao.com/";

    private static final StorageHelper INSTANCE = new StorageHelper();

    public SharedPreferences prefs;
    public final Gson gson = new Gson();
    /**
     * 页面编辑的就是这一份，saveLiveSetting()把它写回
     */
    public LiveSetting liveSetting;

    public static StorageHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        liveSetting = null;
    }

    public boolean isAppLogin() {
        return prefs.getBoolean(Constants.KEY_APP_LOGIN, false);
    }

    public void setAppLogin(AppLoginInfo info) {
        prefs.edit()
                .putBoolean(Constants.KEY_APP_LOGIN, true)
                .putString(Constants.KEY_APP_TOKEN, info.token)
                .putString(Constants.KEY_APP_UID, info.uid)
                .putBoolean(Constants.KEY_ACCOUNT_TYPE, info.accountType == AppLoginInfo.ACCOUNT_TYPE_BETA)
                .apply();
    }

    /**
     * 作为请求头发送，不为null
     */
    public String getAppToken() {
        String token = prefs.getString(Constants.KEY_APP_TOKEN, "");
        return token == null ? "" : token;
    }

    public String getUid() {
        return prefs.getString(Constants.KEY_APP_UID, "");
    }

    public boolean isBetaAccount() {
        return prefs.getBoolean(Constants.KEY_ACCOUNT_TYPE, false);
    }

    public boolean isTaoBaoLogin() {
        return prefs.getBoolean(Constants.KEY_TAOBAO_LOGIN, false);
    }

    public void setTaoBaoLogin(boolean login) {
        prefs.edit().putBoolean(Constants.KEY_TAOBAO_LOGIN, login).apply();
    }

    /**
     * 淘宝的cookie，名称到值；没有时为空表
     */
    public Map<String, String> getTaoBaoCookie() {
        Map<String, String> cookies = new HashMap<>();
        String raw = CookieManager.getInstance().getCookie(TAOBAO_COOKIE_URL);
        if (!TextUtils.isEmpty(raw)) {
            for (String pair : raw.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    public boolean isTaoBaoCookieExist() {
        Map<String, String> cookies = getTaoBaoCookie();
        return !TextUtils.isEmpty(cookies.get(Constants.COOKIE_NAME_COOKIE2))
                && !TextUtils.isEmpty(cookies.get(Constants.COOKIE_NAME_UNB));
    }

    public void clearTaoBaoCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        setTaoBaoLogin(false);
    }

    public void setKuaiShouLoginInfo(Object info) {
        prefs.edit().putString(Constants.KEY_KUAISHOU_LOGIN_INFO, gson.toJson(info)).apply();
    }

    /**
     * 未登录时是一个空对象，不为null
     */
    public <T> T getKuaiShouLoginInfo(Class<T> type) {
        String json = prefs.getString(Constants.KEY_KUAISHOU_LOGIN_INFO, Constants.DEFAULT_OBJECT_VALUE);
        T info = gson.fromJson(json, type);
        if (info == null) {
            info = gson.fromJson(Constants.DEFAULT_OBJECT_VALUE, type);
        }
        return info;
    }

    public boolean isKuaiShouLogin() {
        String json = prefs.getString(Constants.KEY_KUAISHOU_LOGIN_INFO, Constants.DEFAULT_OBJECT_VALUE);
        return !TextUtils.isEmpty(json) && !Constants.DEFAULT_OBJECT_VALUE.equals(json) && !"null".equals(json);
    }

    public LiveSetting loadLiveSetting() {
        if (liveSetting == null) {
            String json = prefs.getString(Constants.KEY_LIVE_SETTING, null);
            try {
                liveSetting = json == null ? null : gson.fromJson(json, LiveSetting.class);
            } catch (RuntimeException e) {
                liveSetting = null;
            }
            if (liveSetting == null) {
                liveSetting = new LiveSetting();
            }
            liveSetting.init();
        }
        return liveSetting;
    }

    public void saveLiveSetting() {
        prefs.edit().putString(Constants.KEY_LIVE_SETTING, gson.toJson(loadLiveSetting())).apply();
    }

    public int getLiveDuration(String liveId) {
        String savedId = prefs.getString(Constants.KEY_LIVE_ID, null);
        return savedId != null && savedId.equals(liveId) ? prefs.getInt(Constants.KEY_LIVE_DURATION, 0) : 0;
    }

    public void saveLiveDuration(String liveId, int seconds) {
        prefs.edit().putString(Constants.KEY_LIVE_ID, liveId).putInt(Constants.KEY_LIVE_DURATION, seconds).apply();
    }

    public boolean getCheckProtocol() {
        return prefs.getBoolean(Constants.KEY_CHECK_PROTOCOL, false);
    }

    public void setCheckProtocol(boolean checked) {
        prefs.edit().putBoolean(Constants.KEY_CHECK_PROTOCOL, checked).apply();
    }

    public String getUserPhone() {
        return prefs.getString(Constants.KEY_USER_PHONE, "");
    }

    public void setUserPhone(String phone) {
        prefs.edit().putString(Constants.KEY_USER_PHONE, phone).apply();
    }

    /**
     * 退出App及第三方账号；直播设置与素材保留
     */
    public void logout() {
        prefs.edit()
                .remove(Constants.KEY_APP_LOGIN)
                .remove(Constants.KEY_APP_TOKEN)
                .remove(Constants.KEY_APP_UID)
                .remove(Constants.KEY_ACCOUNT_TYPE)
                .remove(Constants.KEY_KUAISHOU_LOGIN_INFO)
                .apply();
        clearTaoBaoCookie();
    }
}
