/*
 * Login result whose accountType starts as ACCOUNT_TYPE_NORMAL (-1) unless set otherwise.
 */
package com.lanvitor.android.liveproducer.net.model;

public class AppLoginInfo {
    public static final int ACCOUNT_TYPE_NORMAL = -1;
    public static final int ACCOUNT_TYPE_BETA = 0;
    public int accountType = ACCOUNT_TYPE_NORMAL;
    public String uid;
    public String token;
}
