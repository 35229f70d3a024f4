/*
 * Result of the Kwai login calls: user id, device id, token, token salt, apiSt, and a
 * kwaiAccountVOList of KsUserInfo entries.
 */
package com.lanvitor.android.liveproducer.net.model;

import com.lanvitor.android.liveproducer.model.KsUserInfo;

import java.util.ArrayList;

public class KwaiLoginInfo {
    public String userId;
    public String did;
    public String token;
    public String tokenSalt;
    /**
     *  登录后的码
     */
    public String apiSt;
    public ArrayList<KsUserInfo> kwaiAccountVOList;
}
