/*
 * Check result whose helpers compare raw codes: isSuccess tests result 1, isNeedCaptcha tests
 * result 705, and isCanPwLogin tests loginType 50.
 */
package com.lanvitor.android.liveproducer.model;

public class KsCheckInfo {

    public int result;
    public int loginType;
    public boolean canLogin;
    public String error_url;

    public boolean isRegister() {
        return canLogin;
    }

    public boolean isCanPwLogin() {
        return loginType == 50;
    }

    public boolean isNeedCaptcha() {
        return result == 705;
    }

    public boolean isSuccess() {
        return result == 1;
    }

}
