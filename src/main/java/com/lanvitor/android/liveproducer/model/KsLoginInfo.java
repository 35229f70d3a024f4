/*
 * Login reply whose two dotted JSON keys are bound with Gson's @SerializedName, since a dot cannot
 * appear in a Java field name.
 */
package com.lanvitor.android.liveproducer.model;

import com.google.gson.annotations.SerializedName;

public class KsLoginInfo {

    public int result;
    @SerializedName("kuaishou.api_st")
    public String kuaishou_api_st;
    @SerializedName("kuaishou.api_client_salt")
    public String api_client_salt;
    public String token;
    public String token_client_salt;
    public KsUserInfo user;

    //服务器返回的错误信息(用于登录失败时作为提示信息)
    public String error_msg;
    //需要点触验证时访问的地址
    public String error_url;

    public boolean isNeedVerify() {
        return result == 705;
    }

    public boolean isRiskAccount() {
        // Both parts must hold: result 705 and an error_url containing risk-account.html; a null
        // error_url gives false.
        return (result == 705) && (error_url != null && error_url.contains("risk-account.html"));
    }

    public boolean isSuccess() {
        return result == 1;
    }

    public boolean isOpenProtected() {
        // True on result 1190 or on the fixed phrase in error_msg, so it still matches when only
        // the message is set; a null error_msg falls back to the code alone.
        return result == 1190 || (error_msg != null && error_msg.contains("此帐号已开启帐号保护"));
    }
}
