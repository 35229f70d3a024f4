/*
 * Turns update-check events into prompts on a PromptHandler and into finish or upgrade callbacks
 * on FinishManager. The manual flag decides which prompts appear, while the FinishManager calls
 * mostly run either way. A null handler is replaced with NoOpPromptHandler, so later calls never
 * need a null check.
 */
package com.lanvitor.android.sdk.prome.prompt;

import android.app.Application;

import com.lanvitor.android.sdk.prome.finishmanager.FinishManager;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.utils.FileUtils;
import com.lanvitor.android.sdk.prome.utils.PromeLog;

public class PromptStrategy {

    public PromptHandler promptHandler;
    /**
     * When false, the checking, failure, no-upgrade and strategy-3 upgrade prompts are suppressed.
     */
    public boolean manual;

    public PromptStrategy(boolean manual, PromptHandler promptHandler) {
        this.manual = manual;
        this.promptHandler = promptHandler;
        if (promptHandler == null) {
            this.promptHandler = new NoOpPromptHandler();
        }
    }

    public void onCheckStart() {
        if(manual) {
            promptHandler.showCheckingProgress();
        }
    }

    /**
     * The prompt depends on manual, but the ERROR finish code is set and the finish callback runs
     * on every failure.
     */
    public void onCheckFailed() {
        if(manual) {
            promptHandler.showCheckFailedPrompt();
        }

        FinishManager.INSTANCE.setFinishCode(FinishManager.FinishCode.ERROR);
        FinishManager.INSTANCE.executeFinishCallback();
    }

    public void onCheckResult(UpgradeInfo updateInfo) {
        // A null result means no upgrade. The finish callback runs before the prompt is shown, and
        // the file at the upgrade path is then deleted.
        if(updateInfo == null) {
            FinishManager.INSTANCE.setFinishCode(FinishManager.FinishCode.NO_UPGRADE);
            FinishManager.INSTANCE.executeFinishCallback();
            PromeLog.v("onCheckResult: UpgradeInfo is null ||  isManual = " + manual);
            if (manual) {
                promptHandler.showNoUpgradePrompt();
            }
            FileUtils.deleteFile(FileUtils.getUpgradeFilePath());
            return;
        }

        PromeLog.v("onCheckResult: handleNormalUpgrade ||  isManual = " + manual);
        handleNormalUpgrade(updateInfo);

    }

    /**
     * Strategies 1 and 2 always fire the upgrade callback and show the prompt, while 3 fires the
     * callback and prompts only when manual. Any other value does neither, and no finish callback
     * runs.
     */
    public final void handleNormalUpgrade(UpgradeInfo updateInfo) {
        if(updateInfo.getUpgradeStrategy() == 1) {
            FinishManager.INSTANCE.executeUpgradeCallback();
            promptHandler.showUpgradePrompt(updateInfo);
        }else if(updateInfo.getUpgradeStrategy() == 2) {
            FinishManager.INSTANCE.executeUpgradeCallback();
            promptHandler.showUpgradePrompt(updateInfo);
        }else if(updateInfo.getUpgradeStrategy() == 3) {
            FinishManager.INSTANCE.executeUpgradeCallback();
            if (manual) {
                promptHandler.showUpgradePrompt(updateInfo);
            }
        }
    }

    /**
     * Stands in when no handler is given: every prompt is ignored, isPrompting is false, and
     * getLifecycleCallback returns null.
     */
    public static class NoOpPromptHandler implements PromptHandler {

        @Override
        public Application.ActivityLifecycleCallbacks getLifecycleCallback() {
            return null;
        }

        @Override
        public boolean isPrompting() {
            return false;
        }

        @Override
        public void dismiss() {
        }

        @Override
        public void showCheckingProgress() {
        }

        @Override
        public void showCheckFailedPrompt() {
        }

        @Override
        public void showDownloadPrompt() {
        }

        @Override
        public void showConnectedNetworkErrorPrompt() {
        }

        @Override
        public void showUpgradePrompt(UpgradeInfo upgradeInfo) {
        }

        @Override
        public void showErrorMsg(String msg, boolean needUpdateError) {
        }

        @Override
        public void showNoUpgradePrompt() {

        }

        @Override
        public void showNoWritePermissionPrompt() {

        }

        @Override
        public void showNoSpacePrompt() {

        }

        @Override
        public void showWifiChangePrompt() {

        }
    }
}
