/*
 * Phone-number login screen: the user requests a verification code, enters it and accepts the
 * terms. The login result is then stored and the activity returns RESULT_OK to its caller. After a
 * code is sent, the captcha button is disabled and counts down through a handler message that
 * reschedules itself; onDestroy cancels it. The terms links open bundled asset pages in
 * WebActivity. initViews runs configureWindow before wiring any view, so the window's size and
 * position are set first.
 */
package com.lanvitor.android.liveproducer.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.net.model.AppLoginInfo;
import com.lanvitor.android.liveproducer.net.service.DefaultResponseCallback;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.ui.webview.WebActivity;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;
import com.lanvitor.android.sdk.widget.toast.SCToast;

/**
 * @description 登录页面
 */
public class AppLoginActivity extends BaseActivity implements View.OnClickListener {

    public EditText phoneEdit, captchaEdit;

    //剩余秒数
    public int countdown = 60;

    public TextView sendCaptchaView;

    public CheckBox protocolCheckBox;

    public SCLoadingDialog loadingDialog;

    /**
     * Message 100 is one countdown tick. Starting from 60, the ticks show 60s down to 1s. On the
     * tick that shows 0s, countdown drops to -1, so the label is replaced at once by the prompt
     * text and the button is re-enabled. That happens 61 seconds after sending, and no further
     * message is scheduled.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 100) {
                sendCaptchaView.setText(countdown + "s");
                countdown--;
                if (countdown < 0) {
                    sendCaptchaView.setEnabled(true);
                    sendCaptchaView.setText("获取验证码");
                } else {
                    sendEmptyMessageDelayed(100, 1000);
                }

            }
        }
    };

    @Override
    public int getLayoutRes() {
        return R.layout.activity_app_login;
    }

    @Override
    public void initData() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public void initViews() {
        configureWindow();

        loadingDialog = new SCLoadingDialog(this, "正在加载...");

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_private_protocol).setOnClickListener(this);
        findViewById(R.id.tv_user_protocol).setOnClickListener(this);
        findViewById(R.id.tv_close).setOnClickListener(this);

        sendCaptchaView = findViewById(R.id.tvSendCaptcha);
        sendCaptchaView.setOnClickListener(this);
        phoneEdit = findViewById(R.id.et_phone);
        captchaEdit = findViewById(R.id.et_captcha);
        protocolCheckBox = findViewById(R.id.cb_private_protocol);

        // Restores the terms checkbox from storage; attemptLogin sets the stored value to true
        // once a login attempt passes validation.
        protocolCheckBox.setChecked(StorageHelper.getInstance().getCheckProtocol());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                finish();
                break;
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.tv_user_protocol:
                openWebPage("file:///android_asset/用户协议.html");
                break;
            case R.id.tv_private_protocol:
                openWebPage("file:///android_asset/隐私政策.html");
                break;
            case R.id.tvSendCaptcha:
                sendVerifyCode();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so none of them touches the views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Checks only that the phone and code are non-empty and that the terms box is checked, showing
     * a message and stopping at the first failure. On success it stores the login info and the
     * phone as typed at call time, gives the user id to MobStat and ends the activity with
     * RESULT_OK.
     */
    public final void attemptLogin() {

        if (phoneEdit.length() == 0) {
            showMessage("请先输入手机号码");
            return;
        }
        if (captchaEdit.length() == 0) {
            showMessage("请先输入验证码");
            return;
        }
        if (!protocolCheckBox.isChecked()) {
            showMessage("请先阅读并同意用户条款");
            return;
        }

        // 记录是否阅读过用户条款
        StorageHelper.getInstance().setCheckProtocol(true);

        // Captured as final so the callback stores the number that was sent, not whatever the
        // field holds when the response arrives.
        final String phone = phoneEdit.getText().toString();
        LiveService.userLogin(phone, captchaEdit.getText().toString(), new DefaultResponseCallback<AppLoginInfo>(loadingDialog) {
            @Override
            public void onSuccess(AppLoginInfo appLoginInfo) {
                super.onSuccess(appLoginInfo);

                StorageHelper.getInstance().setAppLogin(appLoginInfo);
                StorageHelper.getInstance().setUserPhone(phone);

                MobStat.setUserId(appLoginInfo.uid);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Requires exactly 11 characters before calling the service. The countdown starts only in
     * onSuccess, so a failed send leaves the button enabled.
     */
    public final void sendVerifyCode() {
        String phone = phoneEdit.getText().toString();

        if (phone.length() == 0) {
            showMessage("请先输入手机号码");
            return;
        }
        if (phone.length() != 11) {
            showMessage("请输入正确的手机号");
            return;
        }

        LiveService.sendVerifyCode(phone, new DefaultResponseCallback<Object>(loadingDialog) {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                SCToast.toast(AppLoginActivity.this, SCToast.TYPE_SUCCESS, "发送成功", Toast.LENGTH_SHORT);
                sendCaptchaView.setEnabled(false);
                // Reset on every successful send, so a restarted countdown begins again at 60.
                countdown = 60;
                handler.sendEmptyMessageDelayed(100, 1000);
            }
        });

    }

    /**
     * Changes the attributes object in place and applies it through onWindowAttributesChanged.
     */
    public final void configureWindow() {

        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.x = 0;
        windowParams.y = window.getWindowManager().getDefaultDisplay().getHeight();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(windowParams);
    }

    public final void openWebPage(String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(Constants.EXTRA_URL, url);
        startActivity(intent);
    }
}
