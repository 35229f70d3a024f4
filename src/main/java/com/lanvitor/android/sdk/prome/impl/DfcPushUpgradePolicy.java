/*
 * Turns a JSON push payload into upgrade info and reports it synchronously on the calling thread.
 * A nonzero upgrade strategy means hasUpgrade, and zero means noUpgrade.
 */
package com.lanvitor.android.sdk.prome.impl;

import com.google.gson.Gson;
import com.lanvitor.android.sdk.prome.check.CheckListener;
import com.lanvitor.android.sdk.prome.check.CheckPolicy;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.model.UpgradeModel;

/**
 * 从push内容里获取升级信息
 */

public class DfcPushUpgradePolicy implements CheckPolicy {

    public String pushContent;

    public Gson gson = new Gson();

    public DfcPushUpgradePolicy(String pushContent) {
        this.pushContent = pushContent;
    }

    @Override
    public void checkUpgrade(CheckListener listener) {
        try {
            UpgradeModel model = gson.fromJson(pushContent, UpgradeModel.class);
            UpgradeInfo info = DfcUpgradeUtil.map(model);
            if (info.getUpgradeStrategy() != 0) {
                listener.hasUpgrade(info);
            } else {
                listener.noUpgrade();
            }
        } catch (Exception e) {
            listener.checkFailed();
        }
    }
}
