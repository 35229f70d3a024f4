/*
 * Sits between live setup and LiveActivity, driving two timers on one Handler. Message 100 ticks
 * once a second showing the time left until the scheduled start; message 101 counts 5 down to 1
 * and then checks whether the live may begin. KUAISHOU goes straight to the countdown and opens
 * LiveActivity when it ends. Other platforms wait on the clock until the user taps start, and
 * TAOBAO then asks the server for the live status and may start the live first. Each phase switch
 * removes the other message, and onDestroy clears both so no tick reaches a destroyed screen.
 */
package com.lanvitor.android.liveproducer.live;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.main.MainActivity;
import com.lanvitor.android.liveproducer.model.LiveSetting;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.api.CommonAPI;
import com.lanvitor.android.liveproducer.net.service.DefaultResponseCallback;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.utils.MobStatUtils;
import com.lanvitor.android.liveproducer.utils.TimeFormatUtils;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class CountDownActivity extends BaseActivity implements View.OnClickListener {

    public View timeLayout;
    public View countDownLayout;
    public TextView countDownText;
    public TextView timeText;

    public LiveSetting liveSetting;
    public SCDialog permissionDialog;
    public Platform platform;

    public Handler handler;
    /**
     * Reset to 5 by cancelLive so each countdown starts from the same value.
     */
    public int countDown = 5;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_count_down;
    }

    @Override
    public void initViews() {
        // Asks for camera and microphone before views are bound; the answer arrives later through
        // onRequestPermissionsResult.
        requestLivePermissions();
        timeLayout = findViewById(R.id.layout_time);
        countDownLayout = findViewById(R.id.layout_countdown);
        countDownText = findViewById(R.id.tv_count_down);
        timeText = findViewById(R.id.tv_time);

        findViewById(R.id.tv_cancel_live).setOnClickListener(this);
        findViewById(R.id.tv_start_live).setOnClickListener(this);
        findViewById(R.id.tv_modify_settings).setOnClickListener(this);
    }

    @Override
    public void initData() {
        liveSetting = (LiveSetting) getIntent().getSerializableExtra(Constants.EXTRA_LIVE_SETTINGS);
        platform = (Platform) getIntent().getSerializableExtra(Constants.EXTRA_LIVE_PLATFORM);
        // Built here on the main thread, so messages run there and may touch views. initViews
        // binds those views before loadData sends the first message.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 100:
                        // liveStartTime is compared with currentTimeMillis, so the difference is
                        // in milliseconds, truncated to whole seconds. With 65,500 ms left this
                        // gives 65 and another tick; with 900 ms it gives 0 and ends the wait with
                        // the expired dialog, after which no tick is scheduled.
                        long leftTime = (liveSetting.pushInfo.liveStartTime - System.currentTimeMillis()) / 1000;
                        if (leftTime > 0) {
                            timeText.setText(TimeFormatUtils.parseTime(leftTime));
                            handler.sendEmptyMessageDelayed(100, 1000);
                        } else {
                            SCDialog tipDialog = new SCDialog(CountDownActivity.this);
                            tipDialog.withTitle("直播已失效").withContent("您可以再次发起直播").withCenterButton("知道了", () -> {
                                tipDialog.dismiss();
                                startActivity(new Intent(CountDownActivity.this, MainActivity.class));
                            });
                            tipDialog.show();
                        }
                        break;
                    case 101:
                        countDownText.setText(String.valueOf(countDown));
                        // Shows the number before decrementing, so the screen reads 5, 4, 3, 2, 1.
                        // Right after 1 is shown countDown reaches 0, and checkLiveStatus runs
                        // without a further delay.
                        countDown--;
                        if (countDown > 0) {
                            handler.sendEmptyMessageDelayed(101, 1000);
                        } else {
                            checkLiveStatus();
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void loadData() {
        // Kuaishou has no waiting phase.
        if (platform == Platform.KUAISHOU) {
            showCountDown();
        } else {
            handler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel_live:
                MobStatUtils.onEvent(Constants.EVENT_ZBJKB_STOP_C, platform);
                cancelLive();
                break;
            case R.id.tv_start_live:
                MobStatUtils.onEvent(Constants.EVENT_ZBJKB_START_C, platform);
                showCountDown();
                break;
            case R.id.tv_modify_settings:
                // Returns to the previous screen so the settings can be changed.
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The base class shows its dialog only when pendingPermissionAction is set, which this
        // class never does, so this dialog is the one shown. It is created once, reused, and asks
        // again until every result is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int flag = 0;
        for (int grantResult : grantResults) {
            flag += grantResult;
        }
        if (flag != PackageManager.PERMISSION_GRANTED) {
            if (permissionDialog == null) {
                permissionDialog = new SCDialog(this);
                permissionDialog.withTitle("提示").withContent("使用移动导播台App需要必要的权限").withCenterButton("确定", () -> {
                    permissionDialog.dismiss();
                    requestLivePermissions();
                });
            }
            permissionDialog.show();
        }
    }

    /**
     * Kuaishou has no waiting phase to go back to, so cancelling leaves the screen. Otherwise the
     * counter is reset, the clock restarts and the layout switches back. Removing 101 stops a
     * countdown midway so it cannot reach checkLiveStatus.
     */
    public final void cancelLive() {
        if (platform == Platform.KUAISHOU) {
            handler.removeCallbacksAndMessages(null);
            finish();
        } else {
            countDown = 5;
            handler.sendEmptyMessage(100);
            timeLayout.setVisibility(View.VISIBLE);
            countDownLayout.setVisibility(View.GONE);
            handler.removeMessages(101);
        }
    }

    /**
     * Unlike checkAndRequestPermission, this stores no pending action, so nothing runs when the
     * permissions are granted.
     */
    public final void requestLivePermissions() {
        List<String> needRequest = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            needRequest.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        if (needRequest.size() != 0) {
            ActivityCompat.requestPermissions(this, needRequest.toArray(new String[0]), REQ_CODE_PERMISSION);
        }
    }

    /**
     * Forwards the same settings and platform, and finishes so Back from the live does not land on
     * the countdown.
     */
    public final void startLiveActivity() {
        Intent intent = new Intent(CountDownActivity.this, LiveActivity.class);
        intent.putExtra(Constants.EXTRA_LIVE_SETTINGS, liveSetting);
        intent.putExtra(Constants.EXTRA_LIVE_PLATFORM, platform);
        startActivity(intent);
        finish();
    }

    public final void showCountDown() {
        // Stops the clock first so the two loops never tick together.
        handler.removeMessages(100);
        timeLayout.setVisibility(View.GONE);
        countDownLayout.setVisibility(View.VISIBLE);
        handler.sendEmptyMessage(101);
    }

    public final void checkLiveStatus() {
        if (platform == Platform.KUAISHOU) {
            startLiveActivity();
        } else if (platform == Platform.TAOBAO) {
            Dialog loadingDialog = new SCLoadingDialog(this, "正在加载...");
            // Uses the same live id from the push info whose start time the waiting clock reads.
            LiveService.liveStatus(platform, liveSetting.pushInfo.liveId, new DefaultResponseCallback<Integer>(loadingDialog) {
                @Override
                public void onSuccess(Integer liveStatus) {
                    super.onSuccess(liveStatus);
                    // A paused live opens LiveActivity directly; one not started first calls taobaoStartLive.
                    if (liveStatus == CommonAPI.STATUS_PAUSE) {
                        loadingDialog.dismiss();
                        startLiveActivity();
                    } else if (liveStatus == CommonAPI.STATUS_NOT_START) { // 待开播
                        LiveService.taobaoStartLive(liveSetting.pushInfo.liveId, new DefaultResponseCallback<Object>() {
                            @Override
                            public void onSuccess(Object data) {
                                super.onSuccess(data);
                                loadingDialog.dismiss();
                                startLiveActivity();
                            }

                            @Override
                            public void onError(int error, String errorInfo) {
                                super.onError(error, errorInfo);
                                loadingDialog.dismiss();
                                // If starting fails, cancelLive returns to the waiting clock so
                                // the user can tap start again.
                                cancelLive();
                            }
                        });
                    } else if (liveStatus == CommonAPI.STATUS_FINISH) {
                        loadingDialog.dismiss();
                        SCDialog tipDialog = new SCDialog(CountDownActivity.this);
                        tipDialog.withTitle("直播已结束").withContent("您可以再次发起直播").withCenterButton("知道了", () -> {
                            tipDialog.dismiss();
                            startActivity(new Intent(CountDownActivity.this, MainActivity.class));
                        });
                        tipDialog.show();
                    } else {
                        loadingDialog.dismiss();
                        SCDialog tipDialog = new SCDialog(CountDownActivity.this);
                        tipDialog.withTitle("直播已失效").withContent("您可以再次发起直播").withCenterButton("知道了", () -> {
                            tipDialog.dismiss();
                            startActivity(new Intent(CountDownActivity.this, MainActivity.class));
                        });
                        tipDialog.show();
                    }
                }

                @Override
                public void onError(int error, String errorInfo) {
                    super.onError(error, errorInfo);
                    // Only the token error sends the user to the main screen; other errors leave
                    // the countdown finished and the screen as it is.
                    if (error == LiveService.ERROR_CODE_TAOBAO_TOKEN) {
                        startActivity(new Intent(CountDownActivity.this, MainActivity.class));
                    }
                }
            });
        }
    }

}
