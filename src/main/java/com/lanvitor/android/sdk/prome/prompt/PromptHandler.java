/*
 * Contract for every prompt the upgrade flow shows: checking, download, errors, missing permission
 * or space, and network changes. isPrompting and dismiss let callers query and close the current
 * prompt, and getLifecycleCallback supplies an activity lifecycle callback.
 */
package com.lanvitor.android.sdk.prome.prompt;

import android.app.Application;

import com.lanvitor.android.sdk.prome.model.UpgradeInfo;

/**
 * 升级过程中各种提示的展示
 */
public interface PromptHandler {
    Application.ActivityLifecycleCallbacks getLifecycleCallback();

    boolean isPrompting();

    void dismiss();

    void showCheckingProgress();

    void showCheckFailedPrompt();

    void showDownloadPrompt();

    void showConnectedNetworkErrorPrompt();

    void showUpgradePrompt(UpgradeInfo upgradeInfo);

    void showErrorMsg(String msg, boolean needQuitPrompt);

    void showNoUpgradePrompt();

    void showNoWritePermissionPrompt();

    void showNoSpacePrompt();

    void showWifiChangePrompt();
}
