/*
 * Upgrade details, filled from the server model and then given a local file path. Every getter
 * returns its field unchanged, and only the local path has a setter.
 */
package com.lanvitor.android.sdk.prome.model;

/**
 * 升级信息，以JSON保存在本地
 */
public class UpgradeInfo {
    /**
     * 0 无升级，1 强制升级，2 每次提示，3 仅手动检查时提示
     */
    public int upgradeStrategy;
    public String upgradeVersion;
    public String upgradeDesc;
    public String downloadUrl;
    public String fileMd5;
    /**
     * The only field with a setter. DfcUpgradeUtil.map leaves it null.
     */
    public String localFinishFilePath;

    public int getUpgradeStrategy() {
        return upgradeStrategy;
    }

    public String getUpgradeVersion() {
        return upgradeVersion;
    }

    public String getUpgradeDesc() {
        return upgradeDesc;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getLocalFinishFilePath() {
        return localFinishFilePath;
    }

    public void setLocalFinishFilePath(String localFinishFilePath) {
        this.localFinishFilePath = localFinishFilePath;
    }
}
