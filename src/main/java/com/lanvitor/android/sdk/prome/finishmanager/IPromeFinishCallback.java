/*
 * Reports the finish code of a check, or that an upgrade is needed.
 */
package com.lanvitor.android.sdk.prome.finishmanager;

/**
 * 一次检查升级结束时的回调
 */
public interface IPromeFinishCallback {
    void onFinishCheck(FinishManager.FinishCode code);

    void onNeedUpgrade();
}
