/*
 * Shows the SDK's prompts by starting DefaultPromptActivity with a type code, but only while an
 * activity the config allows is in front. The lifecycle callback records the class of the resumed
 * activity and clears it on pause, and showPrompt reads that record. When no allowed activity is
 * in front, the prompt type is parked in pendingPromptType and launched on the next resume. Error
 * messages skip this gate and launch at once.
 */
package com.lanvitor.android.sdk.prome.prompt;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.utils.PromeLog;

public class DefaultPromptHandler implements PromptHandler{
    /**
     * Class of the activity last resumed, or null after it pauses; isPrompting, dismiss and
     * showPrompt read it, and only the lifecycle callback writes it.
     */
    public Class currentActivityClass;
    /**
     * -1 means nothing is waiting. Only one type is kept, so a second deferred prompt replaces the
     * first.
     */
    public int pendingPromptType = -1;

    @Override
    public Application.ActivityLifecycleCallbacks getLifecycleCallback() {
        return lifecycleCallback;
    }

    /**
     * True only while DefaultPromptActivity itself is the recorded resumed activity.
     */
    @Override
    public boolean isPrompting() {
        return DefaultPromptActivity.class.equals(currentActivityClass);
    }

    @Override
    public void dismiss() {
        // Dismiss is sent only when the prompt activity is in front; otherwise nothing is sent or
        // deferred.
        if (DefaultPromptActivity.class.equals(currentActivityClass)) {
            showPrompt(DefaultPromptActivity.TYPE_DISMISS);
        }
    }

    @Override
    public void showCheckingProgress() {
        PromeLog.i("showCheckingProgress");
        showPrompt(DefaultPromptActivity.TYPE_CHECKING);
    }

    @Override
    public void showCheckFailedPrompt() {
        PromeLog.i("showCheckFailedPrompt");
        showPrompt(DefaultPromptActivity.TYPE_CHECK_FAILED);
    }

    @Override
    public void showDownloadPrompt() {
        PromeLog.i("showDownloadPrompt");
        showPrompt(DefaultPromptActivity.TYPE_DOWNLOAD);
    }

    public Application.ActivityLifecycleCallbacks lifecycleCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        // Each resume retries a parked prompt; if this activity is not allowed either, showPrompt
        // parks the type again.
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivityClass = activity.getClass();
            if(pendingPromptType != -1) {
                showPrompt(pendingPromptType);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        // The class is compared so that a pause from an activity other than the recorded one
        // leaves the record alone.
        @Override
        public void onActivityPaused(Activity activity) {
            if(activity.getClass().equals(currentActivityClass)) {
                currentActivityClass = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    };

    @Override
    public void showUpgradePrompt(UpgradeInfo upgradeInfo) {
        PromeLog.i("showUpgradePrompt");
        // Only the type code goes into the intent; upgradeInfo is not passed on.
        showPrompt(DefaultPromptActivity.TYPE_UPGRADE);
    }

    @Override
    public void showConnectedNetworkErrorPrompt() {
        PromeLog.i("showNetworkChangePrompt");
        // Goes through showErrorMsg, so this message is shown at once, never deferred.
        showErrorMsg("网络异常，请检查网络继续下载", false);
    }

    /**
     * Unlike showPrompt, this ignores currentActivityClass and canPrompt and leaves
     * pendingPromptType untouched.
     */
    @Override
    public void showErrorMsg(String msg, boolean needQuitPrompt) {
        Intent intent = new Intent(Prome.getContext(), DefaultPromptActivity.class);

        if(needQuitPrompt) {
            intent.putExtra(DefaultPromptActivity.EXT_TYPE, DefaultPromptActivity.TYPE_ERROR_MSG_WITH_DISMISS);
        }else {
            intent.putExtra(DefaultPromptActivity.EXT_TYPE, DefaultPromptActivity.TYPE_ERROR_MSG);
        }
        intent.putExtra(DefaultPromptActivity.EXT_MSG, msg);
        // NEW_TASK is needed when the context used to start the activity is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Prome.getContext().startActivity(intent);
    }

    @Override
    public void showNoUpgradePrompt() {
        PromeLog.i("showNoUpgradePrompt");
        showPrompt(DefaultPromptActivity.TYPE_NO_UPGRADE);
    }

    @Override
    public void showNoWritePermissionPrompt() {
        PromeLog.i("showNoPermissionPrompt");
        showPrompt(DefaultPromptActivity.TYPE_NO_PERMISSION);
    }

    @Override
    public void showNoSpacePrompt() {
        PromeLog.i("showNoSpacePrompt");
        showPrompt(DefaultPromptActivity.TYPE_NO_SPACE);
    }

    @Override
    public void showWifiChangePrompt() {
        PromeLog.i("showWifiChangePrompt");
        showPrompt(DefaultPromptActivity.TYPE_WIFI_CHANGE);
    }

    public final void showPrompt(int promptType) {
        // Defer the prompt until an activity that allows prompting is resumed
        if (currentActivityClass == null || !Prome.config.canPrompt(currentActivityClass)) {
            pendingPromptType = promptType;
            return;
        }

        // Cleared before launching so the next resume does not start the same prompt again. For
        // example, showDownloadPrompt with no activity resumed stores the download type, and the
        // next resume of an allowed activity launches it and resets the field to -1.
        pendingPromptType = -1;
        Intent intent = new Intent(Prome.getContext(), DefaultPromptActivity.class);
        intent.putExtra(DefaultPromptActivity.EXT_TYPE, promptType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Prome.getContext().startActivity(intent);
    }
}
