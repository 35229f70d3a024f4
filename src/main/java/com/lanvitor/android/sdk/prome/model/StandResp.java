/*
 * Response envelope. data may be null, and DfcUpgradeUtil.map turns a null model into an info with
 * strategy 0.
 */
package com.lanvitor.android.sdk.prome.model;

/**
 * 升级服务器的应答：{"success":true,"data":{...}}
 */
public class StandResp {
    public boolean success;
    public UpgradeModel data;

    public boolean isSuccess() {
        return success;
    }

    public UpgradeModel getData() {
        return data;
    }
}
