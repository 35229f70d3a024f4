/*
 * Runs one upgrade check by giving a listener to a CheckPolicy and routing the outcome. With a
 * PromptStrategy, the built-in CheckResultListener saves any upgrade info to the upgrade file
 * before telling the strategy. If that save fails, it reports a failure instead. With a
 * caller-supplied CheckListener, results go straight to that listener and no prompt calls are
 * made. cancelCheck sets a volatile flag that the built-in listener checks first, so it drops
 * results that arrive after cancellation.
 */
package com.lanvitor.android.sdk.prome.check;

import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.prompt.PromptStrategy;
import com.lanvitor.android.sdk.prome.utils.FileUtils;
import com.lanvitor.android.sdk.prome.utils.PromeUtils;

/**
 * 升级代理。对接实际的检查升级服务
 */

public class CheckProcess {

    /**
     * 升级检测策略
     */
    public CheckPolicy checkPolicy;
    /**
     * 升级提示策略
     */
    public PromptStrategy promptStrategy;
    /**
     * 检测结果监听器
     */
    public CheckListener checkListener;

    /**
     * Volatile because cancelCheck and the policy callbacks may run on different threads. It is
     * only ever set to true, so one instance serves one check.
     */
    public volatile boolean cancelled = false;

    public class CheckResultListener implements CheckListener{

        @Override
        public void hasUpgrade(UpgradeInfo upgradeInfo) {
            if (isCancelled()) {
                return;
            }
            //如果保存升级信息失败，那么失败处理
            if (PromeUtils.saveLocal(upgradeInfo, FileUtils.getUpgradeFilePath())) {
                getPromptStrategy().onCheckResult(upgradeInfo);
            } else {
                getPromptStrategy().onCheckFailed();
            }
        }

        @Override
        public void noUpgrade() {
            if (isCancelled()) {
                return;
            }
            // No upgrade is reported as onCheckResult with null info, so a strategy must accept
            // null here.
            getPromptStrategy().onCheckResult(null);
        }

        @Override
        public void checkFailed() {
            if (isCancelled()) {
                return;
            }
            getPromptStrategy().onCheckFailed();
        }

    }

    public CheckProcess(CheckPolicy checkPolicy, PromptStrategy promptStrategy) {
        this.checkPolicy = checkPolicy;
        this.promptStrategy = promptStrategy;
        this.checkListener = new CheckResultListener();
        if (checkPolicy == null) {
            throw new IllegalArgumentException("checkPolicy can`t be null");
        }
        if (promptStrategy == null) {
            throw new IllegalArgumentException("promptHandler can`t be null");
        }
    }

    /**
     * Leaves promptStrategy null, so checkUpgrade skips onCheckStart and the listener gets raw
     * results. The cancelled flag is not consulted on this path unless the listener reads it
     * itself.
     */
    public CheckProcess(CheckPolicy checkPolicy, CheckListener checkListener) {
        this.checkPolicy = checkPolicy;
        this.checkListener = checkListener;
        if (checkPolicy == null) {
            throw new IllegalArgumentException("checkPolicy can`t be null");
        }
        if (checkListener == null) {
            throw new IllegalArgumentException("checkListener can`t be null");
        }
    }

    public void checkUpgrade() {
        if (getPromptStrategy() != null) {
            getPromptStrategy().onCheckStart();
        }
        checkPolicy.checkUpgrade(checkListener);
    }




    public void cancelCheck() {
        cancelled = true;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private PromptStrategy getPromptStrategy() {
        return promptStrategy;
    }

}
