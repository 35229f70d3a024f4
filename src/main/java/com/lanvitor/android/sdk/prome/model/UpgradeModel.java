/*
 * Public server fields; DfcUpgradeUtil.map copies each one into UpgradeInfo.
 */
package com.lanvitor.android.sdk.prome.model;

/**
 * 升级服务器（及推送消息）给出的版本信息
 */
public class UpgradeModel {
    public int strategy;
    public String version;
    public String description;
    public String url;
    public String md5;
}
