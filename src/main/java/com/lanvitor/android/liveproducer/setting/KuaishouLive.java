/*
 * Kuaishou version of the platform. When selected, it picks one of three paths: fetch auth info
 * for a beta account, run the router login, or load the last live directly. Each path ends in
 * loadLastLive, which fills the title field and cover image and copies them into
 * mSetting.roomInfo. onSetCompleted checks the cover and title, asks LiveService for push info,
 * and writes the push URL, stream id and socket host and port into mSetting.pushInfo. It then
 * saves and opens CountDownActivity. setConfigView and setLiveSetting must run before loadLastLive
 * or onSetCompleted, because both read the views and mSetting.
 */
package com.lanvitor.android.liveproducer.setting;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.live.CountDownActivity;
import com.lanvitor.android.liveproducer.model.LiveRoomInfo;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.model.KwaiLastLive;
import com.lanvitor.android.liveproducer.net.model.KwaiLoginInfo;
import com.lanvitor.android.liveproducer.net.model.KwaiPushInfo;
import com.lanvitor.android.liveproducer.net.service.DefaultResponseCallback;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.utils.RequestResult;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.router.core.Callback;
import com.lanvitor.android.router.core.IntellijCall;
import com.lanvitor.android.router.core.Router;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class KuaishouLive extends BaseLivePlatform {

    public EditText titleEditText;
    public ImageView coverImageView;

    /**
     * Given to every DefaultResponseCallback here in place of the base loadingDialog.
     */
    public SCLoadingDialog activityLoadingDialog;

    public KuaishouLive(Activity activity, SCLoadingDialog dialog) {
        super(activity);
        new RequestResult((FragmentActivity) activity);

        activityLoadingDialog = dialog;
    }

    @Override
    public Platform getPlatform() {
        return Platform.KUAISHOU;
    }

    @Override
    public void goToLogin() {
        // The result map must hold the Boolean true under "success". Objects.equals compares it
        // against a boxed true, so the String "true" counts as failure. Both branches go through
        // runOnUiThread, because the listener and loadLastLive lead to UI work.
        IntellijCall.create("KuaiShouLoginSms", Router.ACTION_OPEN).call(mActivity, new Callback() {
            @Override
            public void onResult(Map<String, Object> map) {
                if (map == null || !Objects.equals(map.get("success"), true)) {
                    if (mLoginListener != null) {
                        mActivity.runOnUiThread(() -> mLoginListener.onLoginFail());
                    }
                    return;
                }
                mActivity.runOnUiThread(() -> loadLastLive());
            }
        });
    }

    @Override
    public boolean isLogin() {
        return StorageHelper.getInstance().isKuaiShouLogin();
    }

    @Override
    public void onSelected() {
        // Not logged in with a beta account leads to loadAuthInfo. Not logged in otherwise leads
        // to the router login. Logged in leads straight to loadLastLive.
        if (!isLogin()) {
            if (StorageHelper.getInstance().isBetaAccount()) {
                loadAuthInfo();
            } else {
                goToLogin();
            }
        } else {
            loadLastLive();
        }
    }

    @Override
    public void onSetCompleted() {
        // Only roomImageUrl is checked, and in this class only loadLastLive sets it. A cover
        // picked only as a local image therefore still shows the first toast. The cover is checked
        // before the title.
        if (TextUtils.isEmpty(mSetting.roomInfo.roomImageUrl)) {
            Toast.makeText(mActivity, "请至快手APP设置封面图，新账号请使用快手APP进行首次开播", Toast.LENGTH_SHORT).show();
            return;
        } else if (titleEditText.getText().length() == 0) {
            Toast.makeText(mActivity, "请设置直播间标题", Toast.LENGTH_SHORT).show();
            return;
        }
        // The text field wins over any title that loadLastLive stored earlier.
        mSetting.roomInfo.roomTitle = titleEditText.getText().toString();
        LiveService.kwaiStartPush(mSetting.roomInfo.roomTitle, mSetting.roomInfo.roomImageId, mSetting.roomInfo.roomImageLocal, new DefaultResponseCallback<KwaiPushInfo>(activityLoadingDialog) {
            @Override
            public void onSuccess(KwaiPushInfo kwaiPushInfo) {
                super.onSuccess(kwaiPushInfo);
                mSetting.pushInfo.livePushUrl = kwaiPushInfo.pushRtmpUrl;
                mSetting.pushInfo.liveId = kwaiPushInfo.liveStreamId;

                List<String> sockets = kwaiPushInfo.socketHostPorts;
                if (sockets != null && sockets.size() > 0) {
                    try {
                        // Only the first entry is used. For example, "h.example:8080" gives the
                        // host "h.example" and the port 8080. An entry with no colon sets the host
                        // and then throws at index 1, so the port keeps its old value. The
                        // exception is caught, and the push still goes on.
                        String[] hostPorts = sockets.get(0).split(":");
                        mSetting.pushInfo.mKwaiHost = hostPorts[0];
                        mSetting.pushInfo.mKwaiPort = Integer.parseInt(hostPorts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The settings are saved before the countdown starts. The intent carries the whole
                // mSetting and the platform tag.
                StorageHelper.getInstance().saveLiveSetting();
                Intent intent = new Intent(mActivity, CountDownActivity.class);
                intent.putExtra(Constants.EXTRA_LIVE_SETTINGS, mSetting);
                intent.putExtra(Constants.EXTRA_LIVE_PLATFORM, Platform.KUAISHOU);
                mActivity.startActivity(intent);
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                // A Kuaishou login error runs the login flow again and an app login error logs out to
                // the main screen. Other
                // codes get only the base handling.
                if (code == LiveService.ERROR_CODE_KWAI_NOT_LOGIN) {
                    goToLogin();
                } else if (code == LiveService.ERROR_CODE_APP_NOT_LOGIN) {
                    goToMain();
                }
            }
        });
    }

    @Override
    public void setConfigView(View configView) {
        coverImageView = configView.findViewById(R.id.iv_live_cover);
        titleEditText = configView.findViewById(R.id.et_live_title);
    }

    /**
     * Path for beta accounts: store the returned login info, then load the last live. An error
     * gets only the base callback handling, and nothing retries the login.
     */
    public final void loadAuthInfo() {
        LiveService.kwaiGetAuthInfo(new DefaultResponseCallback<KwaiLoginInfo>(activityLoadingDialog) {
            @Override
            public void onSuccess(KwaiLoginInfo kwaiLoginInfo) {
                super.onSuccess(kwaiLoginInfo);
                StorageHelper.getInstance().setKuaiShouLoginInfo(kwaiLoginInfo);
                loadLastLive();
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
            }
        });
    }

    public final void loadLastLive() {
        LiveService.kwaiGetLastLive(new DefaultResponseCallback<KwaiLastLive>(activityLoadingDialog) {
            @Override
            public void onSuccess(KwaiLastLive lastLive) {
                super.onSuccess(lastLive);
                // An empty title leaves both the field and mSetting unchanged, so the user types
                // one before onSetCompleted accepts it.
                if (!TextUtils.isEmpty(lastLive.title)) {
                    titleEditText.setText(lastLive.title);
                    mSetting.roomInfo.roomTitle = lastLive.title;
                }

                if (!TextUtils.isEmpty(lastLive.imgUrl)) {
                    Glide.with(mActivity).load(lastLive.imgUrl).into(coverImageView);
                    LiveRoomInfo roomInfo = mSetting.roomInfo;
                    // Clearing the local image makes roomImageUrl and roomImageId the only cover
                    // source that onSetCompleted sends.
                    roomInfo.roomImageLocal = null;
                    roomInfo.roomImageUrl = lastLive.imgUrl;
                    roomInfo.roomImageId = lastLive.auditedCoverId;
                }
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                // Same error routing as in onSetCompleted: a Kuaishou login error restarts the
                // login flow, which ends back here on success.
                if (code == LiveService.ERROR_CODE_KWAI_NOT_LOGIN) {
                    goToLogin();
                } else if (code == LiveService.ERROR_CODE_APP_NOT_LOGIN) {
                    goToMain();
                }
            }
        });
    }
}
