/*
 * Kuaishou phone login: a code is sent to the number and then verified. When the verify response
 * lists several accounts, KSAccountChooseActivity picks one and selectAccount switches to it.
 * Every successful path ends in checkAuthStatus, which stores loginInfo and reports success
 * through the Router callback only when the status is available. loginInfo is shared state: the
 * verify and select responses set it and checkAuthStatus reads it, so those calls must complete
 * first. The router callback id arrives in the intent and is removed on destroy.
 */
package com.lanvitor.android.liveproducer.login.kuaishou;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.main.MainActivity;
import com.lanvitor.android.liveproducer.model.KsUserInfo;
import com.lanvitor.android.liveproducer.net.model.KwaiLoginInfo;
import com.lanvitor.android.liveproducer.net.service.DefaultResponseCallback;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.router.core.Router;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;
import com.lanvitor.android.sdk.widget.dialog.listener.OnButtonClickListener;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;
import com.lanvitor.android.sdk.widget.toast.SCToast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * @description 快手登录页
 */
public class KuaiShouLoginActivity extends BaseActivity implements View.OnClickListener {

    public SCLoadingDialog loadingDialog;
    public EditText phoneEdit, captchaEdit;
    public TextView sendCaptchaView;
    public KwaiLoginInfo loginInfo;

    /**
     * Defaults to -1 when the intent has no router id. It is passed to Router on success, on back
     * and on destroy.
     */
    public int routerId;

    //剩余秒数
    public int countdown = 60;

    /**
     * Same countdown as the app login screen: starting from 60, the labels 60s to 1s are shown.
     * The tick at which countdown reaches -1 re-enables the button, 61 seconds after a successful
     * send.
     */
    public Handler handler = new Handler() {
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
    public void initData() {
        MobStat.onEvent(Constants.EVENT_LOGIN_KS_C);

        routerId = getIntent().getIntExtra(Router.EXTRA_ROUTER_ID, -1);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void initViews() {
        loadingDialog = new SCLoadingDialog(this, "正在加载...");

        phoneEdit = findViewById(R.id.etPhone);
        captchaEdit = findViewById(R.id.etCaptcha);
        sendCaptchaView = findViewById(R.id.tvSendCaptcha);
        sendCaptchaView.setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_kuaishou_login_activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser is ignored, which leaves the user on this screen to try again.
        if (requestCode == Constants.REQUEST_KUAISHOU_ACCOUNT_CHOOSE && resultCode == RESULT_OK) {
            // 返回之后激活用户
            selectAccount(data.getStringExtra(Constants.EXTRA_KUAISHOU_USER_ID));
        }
    }

    @Override
    public void onBackPressed() {
        // Reports failure to the router callback after the super call. The close icon also comes
        // here, so both exits report success false.
        super.onBackPressed();
        Router.invokeCallback(routerId, Collections.singletonMap("success", false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                String phone = phoneEdit.getText().toString();
                String verifyCode = captchaEdit.getText().toString();
                // The phone must be exactly 11 characters and the code non-empty before the verify
                // call. An empty phone gets the same message as a wrong-length one.
                if (phone.length() != 11) {
                    showMessage("请输入正确的手机号");
                    return;
                }
                if (verifyCode.length() == 0) {
                    showMessage("请输入验证码");
                    return;
                }

                LiveService.kwaiVerifyCode(phone, verifyCode, new DefaultResponseCallback<KwaiLoginInfo>(loadingDialog) {
                    @Override
                    public void onSuccess(KwaiLoginInfo loginInfo) {
                        KuaiShouLoginActivity.this.loginInfo = loginInfo;

                        // 选择用户
                        ArrayList<KsUserInfo> users = loginInfo.kwaiAccountVOList;
                        // Two or more accounts need a choice; one account or none goes straight to
                        // the status check. super.onSuccess is called only on the chooser branch.
                        // The other branch hands over to checkAuthStatus, whose callback is built
                        // with the same loading dialog.
                        if (users != null && users.size() >= 2) {
                            super.onSuccess(loginInfo);
                            Intent intent = new Intent(KuaiShouLoginActivity.this, KSAccountChooseActivity.class);
                            intent.putExtra(Constants.EXTRA_KUAISHOU_USERS, loginInfo.kwaiAccountVOList);
                            startActivityForResult(intent, Constants.REQUEST_KUAISHOU_ACCOUNT_CHOOSE);
                        } else {
                            checkAuthStatus();
                        }
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        super.onError(resultCode, message);
                        handleError(resultCode, message);
                    }
                });

                break;
            case R.id.tvSendCaptcha:
                String phone2 = phoneEdit.getText().toString();
                if (phone2.length() != 11) {
                    showMessage("请输入正确的手机号");
                    return;
                }
                LiveService.kwaiSendVerifyCode(phone2, new DefaultResponseCallback<Object>(loadingDialog) {
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);
                        SCToast.toast(KuaiShouLoginActivity.this, SCToast.TYPE_SUCCESS, "发送成功", Toast.LENGTH_SHORT);
                        sendCaptchaView.setEnabled(false);
                        countdown = 60;
                        handler.sendEmptyMessageDelayed(100, 1000);
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        super.onError(resultCode, message);
                        handleError(resultCode, message);
                    }
                });
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);

        // Releases this screen's router callback id. A success or back report made earlier has
        // already used it.
        Router.removeCallback(routerId);
    }

    /**
     * Acts only on the not-logged-in code: it clears the local login state and starts
     * MainActivity. Other codes get nothing beyond the caller's super.onError.
     */
    public final void handleError(int resultCode, String message) {
        // 登录信息失效，需要重新登录
        if (resultCode == LiveService.ERROR_CODE_APP_NOT_LOGIN) {
            StorageHelper.getInstance().logout();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Reads loginInfo from the latest verify or select response. Status "available" stores it,
     * reports success true and finishes. Any other status shows a dialog whose two buttons only
     * dismiss it, so the screen stays open and the router callback is not invoked.
     */
    public final void checkAuthStatus() {
        LiveService.kwaiGetAuthStatus(new DefaultResponseCallback<String>(loadingDialog) {
            @Override
            public void onSuccess(String status) {
                super.onSuccess(status);

                if ("available".equals(status)) {
                    StorageHelper.getInstance().setKuaiShouLoginInfo(loginInfo);
                    showMessage("登录成功");
                    // login successfully
                    Router.invokeCallback(routerId, Collections.singletonMap("success", true));
                    finish();
                } else {
                    SCDialog dialog = new SCDialog(KuaiShouLoginActivity.this);
                    dialog.withRightButton("确定").withLeftButton("取消").withContent("抱歉您未开通快手直播，请至快手APP开通直播权限").withRightButton(new OnButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            dialog.dismiss();
                        }
                    }).withLeftButton(new OnButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }

            @Override
            public void onError(int resultCode, String message) {
                super.onError(resultCode, message);
                showMessage("登录失败");
                handleError(resultCode, message);
            }
        });
    }

    /**
     * Sends the chosen user id together with the phone currently in the field. The response
     * replaces loginInfo before the status check, so the stored info belongs to the chosen
     * account. onSuccess skips super.onSuccess and goes straight to checkAuthStatus.
     */
    public final void selectAccount(String userId) {
        LiveService.selectAccount(userId, phoneEdit.getText().toString(),
                new DefaultResponseCallback<KwaiLoginInfo>(loadingDialog) {
                    @Override
                    public void onSuccess(KwaiLoginInfo data) {
                        KuaiShouLoginActivity.this.loginInfo = data;
                        checkAuthStatus();
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        super.onError(resultCode, message);
                        showMessage("登录失败");
                        handleError(resultCode, message);
                    }
                });
    }

}
