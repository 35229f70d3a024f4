/*
 * Drives the Taobao live platform setup: it makes sure the Taobao account is logged in, loads the
 * account's prevue list, lets the user pick one, and on completion checks the chosen live's status
 * before opening the live or countdown screen. The selected prevue is kept in the shared
 * mSetting.pushInfo (id, title, start time) and saved through StorageHelper after each change.
 * prevueList holds the last loaded list for the picker and the conflict check. setConfigView must
 * run before any load finishes, since updateTitleView writes into the views it binds. A Taobao
 * token error from any service call sends the user back to goToLogin, and an app login error sends
 * them to goToMain.
 */
package com.lanvitor.android.liveproducer.setting;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.live.CountDownActivity;
import com.lanvitor.android.liveproducer.live.LiveActivity;
import com.lanvitor.android.liveproducer.model.LivePushInfo;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.api.CommonAPI;
import com.lanvitor.android.liveproducer.net.model.PrevueInfo;
import com.lanvitor.android.liveproducer.net.service.DefaultResponseCallback;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.router.core.Callback;
import com.lanvitor.android.router.core.IntellijCall;
import com.lanvitor.android.router.core.Router;
import com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.FCOptionPicker;
import com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model.IPickerModel;
import com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model.PickerModel;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;
import com.lanvitor.android.sdk.widget.toast.SCToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TaobaoLive extends BaseLivePlatform {
    public TextView titleView;
    public ImageView dropIcon;
    /**
     * Last list loaded by loadPrevues; null before the first load or after the server returned an
     * empty list.
     */
    public List<PrevueInfo> prevueList;

    public TaobaoLive(Activity activity) {
        super(activity);
    }

    @Override
    public Platform getPlatform() {
        return Platform.TAOBAO;
    }

    @Override
    public void goToLogin() {
        // Shows a long toast, then opens the login route; both outcomes are posted to the UI
        // thread because they update views or call the listener.
        Toast.makeText(mActivity, "为获取推流信息请先登录淘宝主播账号", Toast.LENGTH_LONG).show();
        IntellijCall.create("TaobaoLogin", Router.ACTION_OPEN).call(mActivity, new Callback() {
            @Override
            public void onResult(Map<String, Object> map) {
                // Success needs map.get("success") to equal Boolean true; a null map, a missing
                // key or any other value counts as failure. On success the prevue list is
                // reloaded, which reaches the views through updateTitleView.
                if (map != null && Objects.equals(map.get("success"), true)) {
                    mActivity.runOnUiThread(() -> loadPrevues());
                } else {
                    // Failure is reported only when a login listener has been set.
                    if (mLoginListener != null) {
                        mActivity.runOnUiThread(() -> mLoginListener.onLoginFail());
                    }
                }
            }
        });
    }

    @Override
    public boolean isLogin() {
        return StorageHelper.getInstance().isTaoBaoLogin();
    }

    @Override
    public void onSelected() {
        // Each time this platform is chosen the prevue list is refreshed, which may start the
        // login flow first.
        loadPrevues();
    }

    @Override
    public void onSetCompleted() {
        // An empty live id means no prevue was picked or the last load was empty, so nothing is
        // started.
        if (TextUtils.isEmpty(mSetting.pushInfo.liveId)) {
            Toast.makeText(mActivity, "请选择直播预告", Toast.LENGTH_SHORT).show();
            return;
        }
        PrevueInfo curLiveInfo = findUpcomingPrevue();


        // If a prevue with a non-positive begin time exists and it is not the selected one,
        // starting is refused with a dialog; if none exists or it is the selected one, the status
        // check goes ahead. Example: list [A begin 0, B begin 500] with B selected shows the
        // dialog, while A selected passes.
        if (curLiveInfo != null && !(curLiveInfo.liveId.equals(mSetting.pushInfo.liveId))) {
            SCDialog dialog = new SCDialog(mActivity);
            dialog.withTitle("存在正在直播的内容！")
                    .withCenterButton("确定", dialog::dismiss)
                    .show();
        } else {
            // The loading dialog is handed to the status callback; the nested URL callback is
            // built without it, so each of its paths dismisses the dialog itself.
            LiveService.liveStatus(Platform.TAOBAO, mSetting.pushInfo.liveId, new DefaultResponseCallback<Integer>(getLoadingDialog()) {
                @Override
                public void onSuccess(Integer status) {
                    // Only paused and not-started lives go on to fetch a push URL. Any other
                    // status just dismisses the loading dialog, and only living and finished show
                    // a toast.
                    if (status == CommonAPI.STATUS_PAUSE || status == CommonAPI.STATUS_NOT_START) {
                        LiveService.taobaoGetInputStreamUrl(mSetting.pushInfo.liveId, new DefaultResponseCallback<String>() {
                            @Override
                            public void onSuccess(String livePushUrl) {
                                super.onSuccess(livePushUrl);
                                getLoadingDialog().dismiss();
                                // The push URL is stored in the shared settings before they are
                                // put in the intent, so the next screen receives it.
                                mSetting.pushInfo.livePushUrl = livePushUrl;
                                Intent intent;
                                // A paused live opens LiveActivity directly. One not started
                                // opens CountDownActivity instead.
                                if (status == CommonAPI.STATUS_PAUSE) {
                                    intent = new Intent(mActivity, LiveActivity.class);
                                } else {
                                    intent = new Intent(mActivity, CountDownActivity.class);
                                }
                                intent.putExtra(Constants.EXTRA_LIVE_SETTINGS, mSetting);
                                intent.putExtra(Constants.EXTRA_LIVE_PLATFORM, Platform.TAOBAO);
                                mActivity.startActivity(intent);
                            }

                            @Override
                            public void onError(int code, String msg) {
                                super.onError(code, msg);
                                getLoadingDialog().dismiss();
                                // A Taobao token error restarts login and an app login error goes
                                // to main; other codes
                                // get only the base handling. The same mapping appears in every
                                // onError here and should be kept in step.
                                if (code == LiveService.ERROR_CODE_TAOBAO_TOKEN) {
                                    goToLogin();
                                } else if (code == LiveService.ERROR_CODE_APP_NOT_LOGIN) {
                                    goToMain();
                                }
                            }
                        });

                    } else {
                        getLoadingDialog().dismiss();
                        if (status == CommonAPI.STATUS_LIVING) {
                            Toast.makeText(mActivity, "正在被其他设备直播中", Toast.LENGTH_SHORT).show();
                        } else if (status == CommonAPI.STATUS_FINISH) {
                            Toast.makeText(mActivity, "该直播已结束", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    super.onError(code, msg);
                    if (code == LiveService.ERROR_CODE_TAOBAO_TOKEN) {
                        goToLogin();
                    } else if (code == LiveService.ERROR_CODE_APP_NOT_LOGIN) {
                        goToMain();
                    }
                }
            });
        }
    }

    // Returns the first prevue whose begin time is not positive, or null
    public final PrevueInfo findUpcomingPrevue() {
        if (prevueList == null) {
            return null;
        }
        // Scans in list order, so when several entries match, the earliest one in the list wins.
        for (PrevueInfo info : prevueList) {
            if (info.prevueBegainTime <= 0) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void setConfigView(View view) {
        // Both views are bound here and written later by updateTitleView, so this must run before
        // any load or pick completes.
        dropIcon = view.findViewById(R.id.iv_icon_down);
        titleView = view.findViewById(R.id.tv_live_previews);
        // The refresh control reloads from the server, while the row only opens the picker over
        // the list already loaded.
        view.findViewById(R.id.tv_refresh_previews).setOnClickListener((v) -> {
            loadPrevues();
        });

        view.findViewById(R.id.rl_live_previews).setOnClickListener((v) -> {
            showPrevuePicker();
        });
    }

    public final void loadPrevues() {
        // Without a Taobao login, loading is replaced by the login flow, whose success callback
        // calls back into this method.
        if (!isLogin()) {
            goToLogin();
            return;
        }
        LiveService.taobaoGetPrevueList(new DefaultResponseCallback<List<PrevueInfo>>(getLoadingDialog()) {
            @Override
            public void onSuccess(List<PrevueInfo> prevueInfo) {
                super.onSuccess(prevueInfo);
                // The success toast shows even when the returned list is empty.
                SCToast.toast(mActivity, SCToast.TYPE_SUCCESS, "刷新成功", Toast.LENGTH_SHORT);

                // A non-empty list selects the entry found by findUpcomingPrevue, or else the
                // first entry. For example, begin times [900, 0, 0] pick index 1, and [900, 1200]
                // pick index 0. Either way it overwrites any earlier pick by the user.
                if (prevueInfo.size() != 0) {
                    prevueList = prevueInfo;
                    PrevueInfo curPrevueInfo = findUpcomingPrevue();
                    if (curPrevueInfo == null) {
                        curPrevueInfo = prevueList.get(0);
                    }
                    mSetting.pushInfo.liveId = curPrevueInfo.liveId;
                    mSetting.pushInfo.liveTitle = curPrevueInfo.title;
                    mSetting.pushInfo.liveStartTime = curPrevueInfo.prevueBegainTime;
                } else {
                    // An empty list clears both the cached list and the whole push info, so
                    // onSetCompleted will refuse to start.
                    prevueList = null;
                    mSetting.pushInfo = new LivePushInfo();
                }
                updateTitleView();
                // Settings are saved after every successful load, whether or not the list was
                // empty.
                StorageHelper.getInstance().saveLiveSetting();
            }

            @Override
            public void onError(int code, String msg) {
                super.onError(code, msg);
                if (code == LiveService.ERROR_CODE_TAOBAO_TOKEN) {
                    goToLogin();
                } else if (code == LiveService.ERROR_CODE_APP_NOT_LOGIN) {
                    goToMain();
                }
            }
        });
    }

    public final void updateTitleView() {
        // An empty title hides the drop icon as INVISIBLE, so its layout space is kept, and clears
        // the text.
        if (TextUtils.isEmpty(mSetting.pushInfo.liveTitle)) {
            dropIcon.setVisibility(View.INVISIBLE);
            titleView.setText(null);
        } else {
            dropIcon.setVisibility(View.VISIBLE);
            titleView.setText(mSetting.pushInfo.liveTitle);
        }
    }

    /**
     * Last code returned by the picker; it stays set after the dialog closes.
     */
    public String selectedLiveId;

    public final void showPrevuePicker() {
        // There is nothing to pick before a successful non-empty load.
        if (prevueList == null || prevueList.size() == 0) {
            return;
        }


        List<IPickerModel> list = new ArrayList<>();
        for (PrevueInfo info : prevueList) {
            // Each option carries the live id as its code and the title as its name, so the picked
            // code can be mapped back to a prevue.
            IPickerModel pickerModel = new PickerModel();
            pickerModel.setCode(info.liveId);
            pickerModel.setName(info.title);
            list.add(pickerModel);
        }
        new FCOptionPicker(mActivity)
                .withData(list)
                .withOptionPickedListener(new FCOptionPicker.OnOptionPickedListener() {
                    @Override
                    public void onOptionPicked(String selected, String name) {
                        selectedLiveId = selected;
                        // The first prevue with the picked id is copied into push info. If none
                        // matches, push info keeps its old values, but the title is still
                        // refreshed and the settings saved.
                        for (PrevueInfo info : prevueList) {
                            if (info.liveId.equals(selectedLiveId)) {
                                mSetting.pushInfo.liveId = info.liveId;
                                mSetting.pushInfo.liveTitle = info.title;
                                mSetting.pushInfo.liveStartTime = info.prevueBegainTime;
                                break;
                            }
                        }
                        updateTitleView();
                        StorageHelper.getInstance().saveLiveSetting();
                    }
                })
                .show();
    }
}
