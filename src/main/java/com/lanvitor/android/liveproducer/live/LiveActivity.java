/*
 * Runs one live broadcast session. It reads the live settings and platform from the launching
 * intent, shows a camera preview, and pushes the stream to the push URL through WSLiveManager. The
 * user can also swap the background media, change volumes, switch cameras and toggle a sticker
 * overlay. A Handler drives a one-second duration counter and, for Kuaishou only, a five-second
 * status poll that the checking flag keeps from overlapping; onResume starts these and onPause
 * removes them and saves the duration under the liveId. Leaving the session calls the stop
 * service, and whether it succeeds or fails the app destroys the manager and opens the end screen
 * with the elapsed duration.
 */
package com.lanvitor.android.liveproducer.live;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.protobuf.nano.MessageNano;
import com.kuaishou.live.KwaiStream;
import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.end.LiveEndActivity;
import com.lanvitor.android.liveproducer.model.LiveChartlet;
import com.lanvitor.android.liveproducer.model.LiveSetting;
import com.lanvitor.android.liveproducer.model.MediaInfo;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.model.KwaiLoginInfo;
import com.lanvitor.android.liveproducer.net.service.DefaultResponseCallback;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.sdk.sclive.utils.DensityUtil;
import com.lanvitor.android.liveproducer.utils.FastDoubleClickUtils;
import com.lanvitor.android.liveproducer.utils.ImageUtil;
import com.lanvitor.android.liveproducer.utils.MobStatUtils;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.liveproducer.utils.TimeFormatUtils;
import com.lanvitor.android.liveproducer.widget.AdjustVolDialog;
import com.lanvitor.android.liveproducer.widget.LiveMaterialDialog;
import com.lanvitor.android.sdk.sclive.filter.player.MartletPlayerEngine;
import com.lanvitor.android.sdk.sclive.listener.StreamingStateChangedListener;
import com.lanvitor.android.sdk.sclive.manager.WSLiveManager;
import com.lanvitor.android.sdk.sclive.stream.LiveProfile;
import com.lanvitor.android.sdk.widget.dialog.listener.OnButtonClickListener;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;

import me.lake.librestreaming.ws.AspectTextureView;

public class LiveActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes for the handler: one for the duration tick, one for the status poll.
     */
    private static final int WHAT_UPDATE_DURATION_TIP = 100;
    private static final int WHAT_CHECK_LIVE_STATUS = 101;

    public FrameLayout rootView;
    public AdjustVolDialog volumeDialog;
    public LiveMaterialDialog materialDialog;
    public WSLiveManager liveManager;
    public KwaiStream kwaiStream;
    public LiveSetting liveSetting;
    public SCLoadingDialog loadingDialog;
    public SCDialog interruptDialog;
    public Platform platform;
    public ImageView volumeIcon;
    public TextView liveDurationView;
    /**
     * Elapsed live time in ticks of roughly one second. It starts from the value stored for this
     * liveId, so pausing and resuming the session keeps adding to the same total.
     */
    public int liveDuration;
    /**
     * True only between onResume and onPause; it decides whether a stream interruption shows the
     * retry dialog.
     */
    public boolean resumed;

    /**
     * Sent as a string with each status check and raised by one after each successful check, so
     * the first request sends "0", then "1", and so on.
     */
    public int kwaiRetryCount;
    /**
     * In-flight flag for the status request. A poll tick that arrives while a request is pending
     * does nothing but reschedule itself.
     */
    public boolean checking = false;

    // 直播过程中的消息处理句柄
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_DURATION_TIP: {
                    // 更新直播时长
                    handler.sendEmptyMessageDelayed(WHAT_UPDATE_DURATION_TIP, 1000);
                    liveDuration++;
                    liveDurationView.setText("已直播 " + TimeFormatUtils.parseTime(liveDuration));
                    break;
                }
                case WHAT_CHECK_LIVE_STATUS: {
                    // 轮询快手直播状态
                    handler.sendEmptyMessageDelayed(WHAT_CHECK_LIVE_STATUS, 5000);
                    if (checking) {
                        return;
                    }
                    setChecking(true);
                    LiveService.checkLiveStatus(liveSetting.pushInfo.liveId, String.valueOf(kwaiRetryCount), new DefaultResponseCallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            super.onSuccess(data);
                            kwaiRetryCount++;
                            setChecking(false);
                        }

                        // An error does not raise kwaiRetryCount, so the next poll sends the same
                        // count again; it only clears the flag so the next tick can send.
                        @Override
                        public void onError(int code, String message) {
                            setChecking(false);
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void initData() {
        // Keeps the screen on for as long as the window is shown during the broadcast.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        liveSetting = (LiveSetting) getIntent().getSerializableExtra(Constants.EXTRA_LIVE_SETTINGS);
        platform = (Platform) getIntent().getSerializableExtra(Constants.EXTRA_LIVE_PLATFORM);
        // Without settings there is no liveId or push URL, so the activity closes before building
        // the manager.
        if (liveSetting == null) {
            finish();
            return;
        }
        liveDuration = StorageHelper.getInstance().getLiveDuration(liveSetting.pushInfo.liveId);
        liveManager = new WSLiveManager(this, LiveProfile.QUALITY_MEDIUM);
        loadingDialog = new SCLoadingDialog(this, "加载视频...");
        interruptDialog = new SCDialog(this);
        // The retry button restarts streaming on the existing manager, then closes the dialog.
        interruptDialog.withTitle("直播中断").withContent("请检查网络或是否其他设备正在直播。")
                .withCenterButton("重试", () -> {
                    liveManager.startStreaming();
                    interruptDialog.dismiss();
                });

        // The Kuaishou socket client only logs each message it receives, with its data type.
        kwaiStream = new KwaiStream() {
            @Override
            public void onMessageArrive(int dataType, MessageNano data) {
                Log.e("LiveActivity", "dataType = " + dataType + " data = " + data.toString());
            }
        };
    }

    @Override
    public void initViews() {
        rootView = findViewById(R.id.root_view);
        liveDurationView = findViewById(R.id.tv_live_duration);
        // 检查相关权限（相机、录音），获得权限后初始化预览和推流地址
        checkAndRequestPermission(new Runnable() {
            @Override
            public void run() {
                // The preview fills the device width at 16:9, so 1080 px wide gives 1080 * 16 / 9
                // = 1920 px high. It is centered and inserted at index 0 so the controls from the
                // layout draw on top of it.
                AspectTextureView liveTextureView = new AspectTextureView(LiveActivity.this);
                int width = DensityUtil.getDeviceWidth(LiveActivity.this);
                int height = width * 16 / 9;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.gravity = Gravity.CENTER;
                rootView.addView(liveTextureView, 0, params);
                // The manager is initialised with this view and the push URL only once camera and
                // microphone permissions are granted.
                liveManager.init(liveTextureView, liveSetting.pushInfo.livePushUrl);
            }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // 贴纸
        View switchSticker = findViewById(R.id.tv_switch_sticker);
        // With no sticker title there is nothing to show, so the sticker toggle is hidden.
        if (TextUtils.isEmpty(liveSetting.chartlet.title)) {
            switchSticker.setVisibility(View.GONE);
        }
        findViewById(R.id.iv_show_material_dialog).setOnClickListener(this);
        findViewById(R.id.iv_exit).setOnClickListener(this);
        findViewById(R.id.iv_toggle).setOnClickListener(this);
        switchSticker.setOnClickListener(this);
        volumeIcon = findViewById(R.id.iv_adjust_vol);
        volumeIcon.setOnClickListener(this);

        materialDialog = new LiveMaterialDialog(this);
        materialDialog.setOnSelectedListener(new LiveMaterialDialog.OnMaterialSelectedListener() {
            @Override
            public void onMaterialSelectedListener(MediaInfo mediaInfo) {
                // A null selection stops the pushed background source. Otherwise the flag chooses
                // between the image and video paths.
                if (mediaInfo == null) {
                    /*关闭直播推流视频*/
                    liveManager.clearSource();
                } else if (mediaInfo.isImage) {
                    /*修改直播推流图片*/
                    liveManager.setImagePath(mediaInfo.mediaPath);
                } else {
                    /*修改直播推流视频*/
                    liveManager.setVideoPath(mediaInfo.mediaPath);
                }
            }
        });

        volumeDialog = new AdjustVolDialog(this);
        volumeDialog.setVolumeAdjustListener(new AdjustVolDialog.OnVolumeAdjustListener() {
            @Override
            public void onMute(boolean isMuted) {
                if (isMuted) {
                    volumeIcon.setImageResource(R.drawable.ic_mute);
                } else {
                    volumeIcon.setImageResource(R.drawable.btn_adjust_vol);
                }
            }

            @Override
            public void onVolumeAdjust(int volumeType, int volume) {
                // 1：视频音量，0：麦克风音量
                if (volumeType == AdjustVolDialog.TYPE_VIDEO) {
                    liveManager.setVideoVolume(volume / 100f);
                } else if (volumeType == AdjustVolDialog.TYPE_MIC) {
                    liveManager.setMicVolume(volume / 100f);
                }
            }
        });
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_live;
    }

    @Override
    public void loadData() {
        // 贴纸
        View view = LayoutInflater.from(this).inflate(R.layout.sticker_activity_desc, rootView, false);
        // 如果存在贴纸文字，则加载；否则，不显示贴纸
        LiveChartlet chartlet = liveSetting.chartlet;
        if (chartlet != null && !TextUtils.isEmpty(chartlet.title)) {
            ((TextView) view.findViewById(R.id.tv_activity_title)).setText(liveSetting.chartlet.title);
            // When the first content line is empty, its whole container is hidden, not just the
            // text view.
            if (!TextUtils.isEmpty(liveSetting.chartlet.content1)) {
                ((TextView) view.findViewById(R.id.tv_content1)).setText(liveSetting.chartlet.content1);
            } else {
                view.findViewById(R.id.layout_content).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(liveSetting.chartlet.content2)) {
                ((TextView) view.findViewById(R.id.tv_content2)).setText(liveSetting.chartlet.content2);
            } else {
                view.findViewById(R.id.tv_content2).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(liveSetting.chartlet.content3)) {
                ((TextView) view.findViewById(R.id.tv_content3)).setText(liveSetting.chartlet.content3);
            } else {
                view.findViewById(R.id.tv_content3).setVisibility(View.GONE);
            }
            // The rendered bitmap goes to the manager, but it only appears once the sticker toggle
            // turns it on.
            liveManager.setStickerBitmap(ImageUtil.createBitmap(view));
        }

        // 播放准备状态监听
        liveManager.setOnPreparedListener(new MartletPlayerEngine.OnPreparedListener() {
            @Override
            public void onPrepareStart() {
                // Loading-dialog changes are posted to the UI thread, since the engine's prepare
                // callbacks are not assumed to run there.
                runOnUiThread(() -> loadingDialog.show());
            }

            @Override
            public void onPrepared() {
                runOnUiThread(() -> loadingDialog.dismiss());
            }
        });

        // 直播状态监听
        liveManager.setStreamingStateChangedListener(new StreamingStateChangedListener() {
            @Override
            public void onStateChanged(StreamingState state) {
                switch (state) {
                    case IOERROR:
                    case SHUTDOWN: {
                        // I/O errors and shutdowns only raise the interrupt dialog while the
                        // activity is resumed, so failures caused by pausing in the background
                        // stay silent.
                        if (resumed) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    interruptDialog.show();
                                }
                            });
                        }
                        break;
                    }
                    case OPEN_CAMERA_FAIL: {
                        // 开启相机失败时重新请求权限
                        checkAndRequestPermission(new Runnable() {
                            @Override
                            public void run() {
                                liveManager.resume();
                            }
                        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
                        break;
                    }
                }
            }
        });

        // 设置视频和图片列表
        materialDialog.setVideoList(liveSetting.videos);
        materialDialog.setImageList(liveSetting.images);
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_exit) {
            // 退出
            showExitDialog();
        } else if (v.getId() == R.id.iv_toggle) {
            // 切换前后摄像头，切换摄像头时禁止快速点击
            if (!FastDoubleClickUtils.isFastDoubleClick(R.id.iv_toggle, 2500)) {
                liveManager.toggleCamera();
            }
        } else if (v.getId() == R.id.tv_switch_sticker) {
            // 打开或关闭贴纸
            if (null != platform) {
                MobStatUtils.onEvent(Constants.EVENT_ZBJSZ_TTU_C, platform);
            }
            boolean selected = v.isSelected();
            if (null != liveManager) {
                // The sticker offset is 132 dp from the top of the root, turned into a margin from
                // the top of the centered 16:9 preview. For example, a 2000 px root with a 1920 px
                // preview leaves a 40 px gap on each side, so 396 px becomes 356 px.
                int albumHeight = rootView.getHeight();
                int width = DensityUtil.getDeviceWidth(this);
                int offset = DensityUtil.dip2px(this, 132);
                int height = width * 16 / 9;
                liveManager.setStickerMarginTop(offset - (albumHeight - height) / 2);
                // The view's selected state records whether the sticker is shown, and each tap
                // flips both the state and the sticker.
                liveManager.showSticker(!selected);
            }
            v.setSelected(!selected);
        } else if (v.getId() == R.id.iv_adjust_vol) {
            // 调节音量
            volumeDialog.show();
        } else if (v.getId() == R.id.iv_show_material_dialog) {
            // 展示素材列表
            materialDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The two dialogs are dismissed so their windows do not outlive the activity.
        if (materialDialog != null) {
            materialDialog.dismiss();
        }
        if (volumeDialog != null) {
            volumeDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects the Kuaishou socket, stops the interrupt dialog from showing, pauses the
        // pusher, and drops every queued tick and poll before saving the duration. While paused,
        // the counter does not advance.
        if (platform == Platform.KUAISHOU) {
            stopKwaiStream();
        }
        resumed = false;
        liveManager.pause();
        handler.removeCallbacksAndMessages(null);
        StorageHelper.getInstance().saveLiveDuration(liveSetting.pushInfo.liveId, liveDuration);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause cleared the queue, one fresh duration tick is queued here. For Kuaishou
        // a status check is sent at once rather than after five seconds.
        if (platform == Platform.KUAISHOU) {
            startKwaiStream();
        }
        resumed = true;
        handler.sendEmptyMessageDelayed(WHAT_UPDATE_DURATION_TIP, 1000);
        if (platform == Platform.KUAISHOU) {
            handler.sendEmptyMessage(WHAT_CHECK_LIVE_STATUS);
        }
        liveManager.resume();
    }

    /**
     * Sets the in-flight flag for status polling.
     */
    private void setChecking(boolean checking) {
        this.checking = checking;
    }

    /**
     * Asks the user to confirm ending the broadcast. withRightButton is called once with the label
     * and once with the listener; withLeftButton follows the same pattern.
     */
    public final void showExitDialog() {
        SCDialog exitDialog = new SCDialog(this);
        exitDialog.withRightButton("确定").withLeftButton("取消").withTitle("确定结束直播吗？").withRightButton(new OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                exitDialog.dismiss();
                // The stop request shows its own loading dialog through the callback. Which
                // platform is passed decides the failure text shown below.
                LiveService.liveStop(platform, liveSetting.pushInfo.liveId, new DefaultResponseCallback<Object>(new SCLoadingDialog(LiveActivity.this, "正在加载...")) {
                    @Override
                    public void onError(int status, String message) {
                        super.onError(status, message);
                        // On failure the user gets a dialog that cannot be cancelled, telling them
                        // to close the broadcast on the platform itself. Confirming still tears
                        // the session down and opens the end screen.
                        SCDialog dialog = new SCDialog(LiveActivity.this);
                        dialog.setCancelable(false);
                        dialog.withTitle("提示").withCenterButton("确定", () -> {
                            dialog.dismiss();
                            liveManager.destroy();
                            Intent intent = new Intent(LiveActivity.this, LiveEndActivity.class);
                            intent.putExtra(Constants.EXTRA_LIVE_DURATION, liveDuration);
                            startActivity(intent);
                            finish();
                        });
                        // Only Taobao and Kuaishou get platform-specific content; for any other
                        // platform the dialog has just a title and a button.
                        if (platform == Platform.TAOBAO) {
                            dialog.withContent("关闭失败，请去淘宝主播关闭直播。");
                        } else if (platform == Platform.KUAISHOU) {
                            dialog.withContent("关闭失败，请去快手关闭直播。");
                        }
                        dialog.show();
                    }

                    @Override
                    public void onSuccess(Object data) {
                        super.onSuccess(data);
                        liveManager.destroy();
                        Intent intent = new Intent(LiveActivity.this, LiveEndActivity.class);
                        intent.putExtra(Constants.EXTRA_LIVE_DURATION, liveDuration);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).withLeftButton(new OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                exitDialog.dismiss();
            }
        }).show();
    }

    public final void startKwaiStream() {
        // Configures the Kuaishou socket from the stored login (device id, service token, token)
        // and from the push info (host, port, liveId). The ping interval is set to 2.
        KwaiLoginInfo kuaiShouLoginInfo = StorageHelper.getInstance().getKuaiShouLoginInfo(KwaiLoginInfo.class);
        kwaiStream.setAuthor(true);
        kwaiStream.setDeviceId(kuaiShouLoginInfo.did);
        kwaiStream.setSocketServer(liveSetting.pushInfo.mKwaiHost, liveSetting.pushInfo.mKwaiPort);
        kwaiStream.setPingInterval(2);
        kwaiStream.setLiveStreamId(liveSetting.pushInfo.liveId);
        kwaiStream.setServiceToken(kuaiShouLoginInfo.apiSt);
        kwaiStream.setToken(kuaiShouLoginInfo.token);

        try {
            // The stored user id is a string. If it is not numeric, the parse throws, the error is
            // logged, and startConnect is never reached, so no socket is opened.
            int userId = Integer.valueOf(kuaiShouLoginInfo.userId);
            kwaiStream.setVisitorId(userId);
            kwaiStream.startConnect();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveActivity", "startKwaiStream Exception " + e);
        }
    }


    public final void stopKwaiStream() {
        try {
            // stopConnect can throw InterruptedException, which is only printed here, so onPause
            // carries on either way.
            kwaiStream.stopConnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
