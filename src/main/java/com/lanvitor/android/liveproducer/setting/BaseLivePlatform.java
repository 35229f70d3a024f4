/*
 * Base for one live-streaming platform. It holds the host activity, the shared LiveSetting and an
 * optional login-failure listener, and it builds a loading dialog when constructed. Subclasses
 * supply the platform id, the login check and login flow, and the step that runs when setup is
 * done. onSelected and setConfigView do nothing by default, so subclasses override only what they
 * need. Callers set the LiveSetting before any subclass step reads mSetting.
 */
package com.lanvitor.android.liveproducer.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanvitor.android.liveproducer.main.MainActivity;
import com.lanvitor.android.liveproducer.model.LiveSetting;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;

public abstract class BaseLivePlatform {

    public interface LoginListener {
        void onLoginFail();
    }

    public Activity mActivity;
    public LiveSetting mSetting;
    public LoginListener mLoginListener;

    /**
     * Built once in the constructor with setCancelable(false), so the back button does not dismiss
     * it while it shows.
     */
    public final SCLoadingDialog loadingDialog;

    public BaseLivePlatform(Activity activity) {
        mActivity = activity;

        loadingDialog = new SCLoadingDialog(mActivity, "正在加载...");
        loadingDialog.setCancelable(false);
    }

    public SCLoadingDialog getLoadingDialog() {
        return loadingDialog;
    }

    /**
     * Clears the stored login through StorageHelper before starting MainActivity; the current
     * activity is not finished here.
     */
    public void goToMain() {
        StorageHelper.getInstance().logout();
        mActivity.startActivity(new Intent(mActivity, MainActivity.class));
    }

    public void setLiveSetting(LiveSetting setting) {
        mSetting = setting;
    }

    public void setLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    public abstract Platform getPlatform();

    public abstract void goToLogin();

    public abstract boolean isLogin();

    public void onSelected() {
    }

    public abstract void onSetCompleted();

    public void setConfigView(View view) {
    }
}
