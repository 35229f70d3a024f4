/*
 * Holds one user's id, token, shop number, phone and a map of extra values copied at construction.
 * The shared NOT_LOGIN instance, built from four empty strings, stands for "no session".
 * isLoggedIn treats that instance, or any instance missing an id or token, as logged out.
 */
package com.lanvitor.android.sdk.sdkbase;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class AccountInfo {
    public final static AccountInfo NOT_LOGIN = new AccountInfo("", "", "", "");

    public final String userId;
    public final String token;
    public final String shopNo;
    public final String userPhone;
    public final Map<String, Object> extras;

    public AccountInfo(String userId, String token, String shopNo, String userPhone) {
        this(userId, token, shopNo, userPhone, null);
    }

    public AccountInfo(String userId, String token, String shopNo, String userPhone, Map<String, Object> extravalues) {
        this.userId = userId;
        this.token = token;
        this.shopNo = shopNo;
        this.userPhone = userPhone;
        // A fresh HashMap is always created, so a null argument still leaves a usable empty map,
        // and later changes to the caller's map don't show here.
        this.extras = new HashMap<>();
        if (extravalues != null) {
            extras.putAll(extravalues);
        }
    }

    public <T> T getExtra(String key) {
        // Unchecked cast: a missing key gives null, and a wrong T fails with ClassCastException
        // only where the caller assigns the result.
        return (T) extras.get(key);
    }

    public String getShopNo() {
        return shopNo;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPhone() {
        return userPhone;
    }

    // 是否已登录
    public boolean isLoggedIn() {
        // The identity check and the content check both apply; e.g. userId "42" with an empty
        // token gives false.
        return (this != NOT_LOGIN && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token));
    }
}
