/*
 * Receives one of three check outcomes; only hasUpgrade carries data.
 */
package com.lanvitor.android.sdk.prome.check;

import com.lanvitor.android.sdk.prome.model.UpgradeInfo;

/**
 * 检查升级的结果
 */
public interface CheckListener {
    void hasUpgrade(UpgradeInfo upgradeInfo);

    void noUpgrade();

    void checkFailed();
}
