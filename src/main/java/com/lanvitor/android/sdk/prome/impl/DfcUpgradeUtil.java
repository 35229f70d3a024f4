/*
 * Copies the server model's fields one to one into a freshly created UpgradeInfo.
 */
package com.lanvitor.android.sdk.prome.impl;

import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.model.UpgradeModel;

public class DfcUpgradeUtil {

    /**
     * 服务器模型转为升级信息；没有模型时视为无升级
     */
    public static UpgradeInfo map(UpgradeModel model) {
        // With a null model every field keeps its default, so upgradeStrategy is 0 and all strings
        // are null.
        UpgradeInfo info = new UpgradeInfo();
        if (model != null) {
            info.upgradeStrategy = model.strategy;
            info.upgradeVersion = model.version;
            info.upgradeDesc = model.description;
            info.downloadUrl = model.url;
            // localFinishFilePath is not copied and stays null in the returned info.
            info.fileMd5 = model.md5;
        }
        return info;
    }
}
