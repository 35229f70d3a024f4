/*
 * Full-screen activity that shows each stage of the upgrade flow by swapping one panel at a time
 * into rootView: checking, upgrade offer, download progress, Wi-Fi warning, write-permission and
 * no-space prompts, plus toasts. The stage comes from the EXT_TYPE int of the starting or newest
 * intent and is dispatched in handleExtType. Panels are inflated on first use and reused, and
 * upgrade details are reread from the local upgrade file each time they are needed. Progress,
 * Wi-Fi changes and completion arrive as local broadcasts to DownloadReceiver, which is registered
 * only between onStart and onStop. A DownloadTask exists only while the activity is resumed with
 * the download panel showing.
 */
package com.lanvitor.android.sdk.prome.prompt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.R;
import com.lanvitor.android.sdk.prome.finishmanager.FinishManager;
import com.lanvitor.android.sdk.prome.model.FileDownloadModel;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.ui.SimpleUpgradeViewGetter;
import com.lanvitor.android.sdk.prome.ui.UpgradeViewGetter;
import com.lanvitor.android.sdk.prome.utils.FileUtils;
import com.lanvitor.android.sdk.prome.utils.MD5;
import com.lanvitor.android.sdk.prome.utils.PlatformUtils;
import com.lanvitor.android.sdk.prome.utils.PromeUtils;

import java.io.File;

import unnamed.DownloadTask;

public class DefaultPromptActivity extends Activity {

    /**
     * Intent extra keys. EXT_TYPE carries one of the TYPE_* values below, and the EXT_DOWNLOAD_*
     * keys belong to DOWNLOAD_ACTION broadcasts.
     */
    public static final String EXT_TYPE = "ext_type";
    public static final String EXT_MSG = "ext_msg";
    public static final String EXT_DOWNLOAD_ACTION_TYPE = "ext_download_action_type";
    public static final String EXT_DOWNLOAD_PROGRESS = "ext_download_progress";
    public static final String EXT_DOWNLOAD_TOTAL = "ext_download_total";
    public static final String EXT_DOWNLOAD_FILE = "ext_download_file";
    /**
     * Senders must broadcast this action through LocalBroadcastManager, because that is the only
     * place DownloadReceiver is registered.
     */
    public static final String DOWNLOAD_ACTION = "prome.download.action";
    /**
     * Panel selectors read by handleExtType. A value outside 1 to 12 matches no case.
     */
    public static final int TYPE_CHECKING = 1;
    public static final int TYPE_UPGRADE = 2;
    public static final int TYPE_NO_UPGRADE = 3;
    public static final int TYPE_CHECK_FAILED = 4;
    public static final int TYPE_DOWNLOAD = 5;
    public static final int TYPE_DISMISS = 6;
    public static final int TYPE_NO_PERMISSION = 7;
    public static final int TYPE_NO_SPACE = 8;
    public static final int TYPE_WIFI_CHANGE = 9;
    public static final int TYPE_ERROR_MSG = 10;
    public static final int TYPE_ERROR_MSG_WITH_DISMISS = 11;
    public static final int TYPE_INSTALL_APK = 12;
    /**
     * Sub-types of a DOWNLOAD_ACTION broadcast, read from EXT_DOWNLOAD_ACTION_TYPE by
     * DownloadReceiver.
     */
    public static final int DOWNLOAD_ACTION_PROGRESS = 1;
    public static final int DOWNLOAD_ACTION_WIFI_CHANGE = 2;
    public static final int DOWNLOAD_ACTION_FINISH = 3;

    /**
     * Holder of the current panel. Every show method clears it before adding its own view, so only
     * one panel is attached at a time.
     */
    public RelativeLayout rootView;

    /**
     * Created once with the activity, so the same instance is registered in onStart and
     * unregistered in onStop.
     */
    public DownloadReceiver downloadReceiver = new DownloadReceiver();
    /**
     * Null whenever no task is running. pauseDownloadTask cancels the task and clears this field.
     */
    public DownloadTask downloadTask;
    public UpgradeViewGetter upgradeViewGetter;
    /**
     * Set from upgradeStrategy == 1 whenever the upgrade or download panel is shown. It blocks the
     * back key and root taps, and it hides the download background.
     */
    public boolean forceUpgrade;  // 强制更新

    /* Check View */
    public View checkView;

    /* Download View */
    public View downloadView;
    public ProgressBar progressBar;
    public TextView progressText;
    public View downloadBackground;
    public View downloadNotificationHint;

    /* Wifi Hint View */
    public View wifiHintView;
    public View wifiCancelButton;
    public View wifiResumeButton;

    /* Write Permission View */
    public View writePermissionView;
    public View writePermissionSettingButton;
    public View writePermissionCancelButton;

    /* No Space View */
    public View noSpaceView;
    public View noSpaceManagerButton;
    public View noSpaceRetryButton;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false without calling super means back presses never reach the activity during
        // a forced upgrade. All other keys pass through normally.
        if (forceUpgrade && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() to replace the exit transition with a plain fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    public final void showToast(final String toastText) {
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prome_act_default_upgrade);
        // The window fills the screen, so rootView covers it and its click listener acts as a
        // tap-outside-to-close for non-forced prompts.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rootView = findViewById(R.id.prome_upgrade_root_view);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!forceUpgrade) {
                    finish();
                }
            }
        });

        // Handles the first intent. onNewIntent repeats this for later intents delivered to the
        // same instance.
        handleExtType();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, with whatever finish code was last set: UPGRADED, CANCEL or ERROR
        // from the upgrade panel, or none if that panel never acted.
        FinishManager.INSTANCE.executeFinishCallback();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required because handleExtType reads getIntent(). Without it, the first
        // intent's type would be handled again.
        setIntent(intent);
        handleExtType();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The download task is tied to the foreground. It is cancelled here and recreated in
        // onResume if the download panel is still visible.
        pauseDownloadTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeDownloadTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        final IntentFilter downloadFilter = new IntentFilter(DOWNLOAD_ACTION);
        // Broadcasts sent while the activity is stopped are not received. After restart, the
        // progress display catches up on the next progress broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downloadFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    public final void handleExtType() {
        // The default 0 matches no case, so a missing or unknown type leaves the current panel as
        // it is.
        int extType = getIntent().getIntExtra(EXT_TYPE, 0);
        switch (extType) {
            case TYPE_CHECKING:
                showCheckView();
                break;
            case TYPE_UPGRADE:
                showUpgradeView();
                break;
            case TYPE_NO_UPGRADE:
                showLatestVersionToast();
                break;
            case TYPE_CHECK_FAILED:
                showUpgradeFailed();
                break;
            case TYPE_DOWNLOAD:
                showDownloadView();
                break;
            case TYPE_DISMISS:
                closeSelf();
                break;
            case TYPE_NO_PERMISSION:
                showWritePermissionView();
                break;
            case TYPE_NO_SPACE:
                showNoSpaceView();
                break;
            case TYPE_WIFI_CHANGE:
                showWifiHintView();
                break;
            case TYPE_ERROR_MSG:
                showToast(getIntent().getStringExtra(EXT_MSG));
                break;
            case TYPE_ERROR_MSG_WITH_DISMISS:
                showToast(getIntent().getStringExtra(EXT_MSG));
                closeSelf();
                break;
            case TYPE_INSTALL_APK:
                // Install path: read the upgrade info, then the download model from its info file,
                // and check that the file exists and its MD5 matches before installing. A mismatch
                // shows a toast and deletes the downloaded files. Any missing piece skips the
                // install without a message, and the activity closes in every case.
                final UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
                if (upgradeInfo != null) {
                    final FileDownloadModel info = PromeUtils.getDownloadModelFromLocal(PromeUtils.create(upgradeInfo).getInfoFilePath());
                    if (info != null) {
                        final String downloadFilePath = info.getTargetFilePath();
                        final File file = new File(downloadFilePath);
                        if (file.exists()) {
                            if (!MD5.checkMD5(upgradeInfo.getFileMd5(), file)) {
                                showToast("文件校验不匹配，请尝试重新下载");
                                PromeUtils.deleteDownloadFiles(info);
                            } else {
                                PlatformUtils.installApk(Prome.getContext(), file);
                            }
                        }
                    }
                }
                closeSelf();
                break;

        }
    }

    /* Check View */
    public final void showCheckView() {
        // Inflated once and reused on later check requests.
        if (checkView == null) {
            inflateCheckView();
        }
        // Clearing first keeps a previously shown panel from staying stacked under the new one.
        rootView.removeAllViews();
        rootView.addView(checkView);
    }

    public final void inflateCheckView() {
        try {
            checkView = LayoutInflater.from(this).inflate(Prome.config.getCheckLayoutId(), rootView, false);
        } catch (Exception e) {
            // ignore, checkView will be null here.
        }
    }

    /* Download View */
    public final void pauseDownloadTask() {
        if (downloadTask != null) {
            // The field is cleared so a repeated pause does nothing and resume always starts a
            // fresh task.
            downloadTask.cancelTask(true);
            downloadTask = null;
        }
    }

    public final void resumeDownloadTask() {
        // A task starts only if the download panel is attached and visible. For example, resuming
        // while the Wi-Fi hint is showing starts no task.
        if (downloadView != null && downloadView.getParent() != null && downloadView.getVisibility() == View.VISIBLE) {
            downloadTask = new DownloadTask(this);
            downloadTask.execute();
        }
    }

    public final void showDownloadView() {
        // Without readable upgrade info there is nothing to download, so the activity shows an
        // error toast and closes.
        final UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
        if (upgradeInfo == null) {
            showToast("配置文件出现错误，请重新启动或手动检查升级");
            finish();
            return;
        }
        final FileDownloadModel info = PromeUtils.getDownloadModelFromLocal(PromeUtils.create(upgradeInfo).getInfoFilePath());
        if (info != null) {
            // status 2: download already completed
            if (info.getStatus() == 2) {
                // Returns before forceUpgrade is updated and before the panel is attached, so
                // whatever panel is current stays on screen.
                return;
            }
        }
        forceUpgrade = upgradeInfo.getUpgradeStrategy() == 1;
        if (downloadView == null) {
            inflateDownloadView();
        }
        rootView.removeAllViews();
        rootView.addView(downloadView);

        // A forced upgrade hides the background button, which is the download panel's own way to
        // leave.
        if (forceUpgrade) {
            setViewVisibility(downloadBackground, View.GONE);
        } else {
            setViewVisibility(downloadBackground, View.VISIBLE);
        }

    }

    public final void inflateDownloadView() {
        try {
            downloadView = LayoutInflater.from(this).inflate(Prome.config.getDownloadLayoutId(), rootView, false);
            progressText = downloadView.findViewById(R.id.prome_download_progress_text);
            progressBar = downloadView.findViewById(R.id.prome_download_progress);
            downloadBackground = downloadView.findViewById(R.id.prome_download_background);
            downloadNotificationHint = downloadView.findViewById(R.id.prome_download_notification_hint);

            // Swaps between the focused and normal button drawables, so key or D-pad focus is
            // visible.
            setupFocusBackground(downloadBackground);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is set through the null-tolerant helper because a failed inflate above
        // leaves these views null.
        setClickListenerSafely(downloadBackground, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only if notification setting is enabled.
                if (PlatformUtils.isNotificationEnabled(DefaultPromptActivity.this)) {
                    finish();
                } else {
                    // With notifications disabled, the activity stays open and the hint view is
                    // revealed instead of closing.
                    setViewVisibility(downloadNotificationHint, View.VISIBLE);
                }
            }
        });
    }

    /* Wifi Hint View */
    public final void showWifiHintView() {
        if (wifiHintView == null) {
            inflateWifiHintView();
        }

        rootView.removeAllViews();
        rootView.addView(wifiHintView);
    }

    public final void inflateWifiHintView() {
        try {
            wifiHintView = LayoutInflater.from(this).inflate(Prome.config.getWifiHintLayoutId(), rootView, false);
            wifiCancelButton = wifiHintView.findViewById(R.id.prome_wifi_hint_cancel_download);
            wifiResumeButton = wifiHintView.findViewById(R.id.prome_wifi_hint_resume_download);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setClickListenerSafely(wifiCancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
                if (upgradeInfo == null || upgradeInfo.getUpgradeStrategy() != 1) {  // 非强制更新直接关闭 Activity
                    finish();
                    // Runs after finish() is called, so the download notification is removed as
                    // the activity closes.
                    Prome.cancelNotification();
                } else {  // 强制更新后显示升级对话框
                    showUpgradeView();
                }
            }
        });

        setClickListenerSafely(wifiResumeButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
                if (upgradeInfo != null) {
                    // Restarts the download from the stored URL and switches to the download
                    // panel. showDownloadView rereads the same upgrade file.
                    Prome.startDownload(upgradeInfo.getDownloadUrl(), false);
                    DefaultPromptActivity.this.showDownloadView();
                } else {
                    DefaultPromptActivity.this.showToast("配置文件出现错误，请重新启动或手动检查升级");
                    DefaultPromptActivity.this.finish();
                }
            }
        });
    }

    /* Write Permission View */
    public final void showWritePermissionView() {
        if (writePermissionView == null) {
            inflateWritePermissionView();
        }

        rootView.removeAllViews();
        rootView.addView(writePermissionView);
    }

    public final void inflateWritePermissionView() {
        // Fixed library layouts are used here without a try block, unlike the config-supplied
        // check, download and Wi-Fi layouts.
        writePermissionView = LayoutInflater.from(this).inflate(R.layout.prome_write_permission_dialog, rootView, false);
        writePermissionCancelButton = writePermissionView.findViewById(R.id.prome_write_permission_cancel);
        writePermissionSettingButton = writePermissionView.findViewById(R.id.prome_write_permission_setting);

        writePermissionCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        writePermissionSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page, then puts the upgrade panel behind it so the user
                // can retry on return.
                openAppSettings(true);
                showUpgradeView();
            }
        });
    }

    /* No Space View */
    public final void showNoSpaceView() {
        if (noSpaceView == null) {
            inflateNoSpaceView();
        }

        rootView.removeAllViews();
        rootView.addView(noSpaceView);
    }

    public final void inflateNoSpaceView() {
        noSpaceView = LayoutInflater.from(this).inflate(R.layout.prome_no_space_dialog, rootView, false);
        noSpaceManagerButton = noSpaceView.findViewById(R.id.prome_no_space_manager_btn);
        noSpaceRetryButton = noSpaceView.findViewById(R.id.prome_no_space_retry_btn);

        noSpaceManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens the storage settings; if nothing resolves, the toast in
                // openAppSettings is shown.
                openAppSettings(false);
                // The upgrade panel replaces the no-space panel so a retry starts from the offer
                // again.
                showUpgradeView();
            }
        });

        noSpaceRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Static forwarders to instance members, used by the anonymous listeners and DownloadReceiver.
     */
    public static void showDownloadViewFor(DefaultPromptActivity inst) {
        inst.showDownloadView();
    }

    public static void showWifiHintViewFor(DefaultPromptActivity inst) {
        inst.showWifiHintView();
    }

    public static void showUpgradeViewFor(DefaultPromptActivity inst) {
        inst.showUpgradeView();
    }

    public static void openAppSettingsFor(DefaultPromptActivity inst, boolean hasPackage) {
        inst.openAppSettings(hasPackage);
    }

    public static void setViewVisibilityFor(DefaultPromptActivity inst, View view, int visibility) {
        inst.setViewVisibility(view, visibility);
    }

    public static boolean isForceUpgradeFor(DefaultPromptActivity inst) {
        return inst.forceUpgrade;
    }

    public static void showToastFor(DefaultPromptActivity inst, String toastText) {
        inst.showToast(toastText);
    }

    /* Upgrade View */
    public final void showUpgradeView() {
        // Cleared before the info is read, so the error path also leaves no panel attached.
        rootView.removeAllViews();

        final UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
        if (upgradeInfo != null) {
            forceUpgrade = upgradeInfo.getUpgradeStrategy() == 1;
            // Falls back to SimpleUpgradeViewGetter when the config supplies no getter.
            upgradeViewGetter = Prome.config.getUpgradeViewGetter() == null ? new SimpleUpgradeViewGetter() : Prome.config.getUpgradeViewGetter();
            View upgradeView = upgradeViewGetter.getUpgradeView(
                    DefaultPromptActivity.this,
                    rootView,
                    upgradeInfo,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No network shows a toast and keeps the panel. A non-Wi-Fi network shows the
                    // Wi-Fi hint. On Wi-Fi, the info is reread and, if present, the finish code
                    // becomes UPGRADED, the download starts and the download panel is shown.
                    if (PlatformUtils.hasNetwork()) {
                        if (PlatformUtils.isNetworkOnWifiType()) {
                            final UpgradeInfo info = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
                            if (info != null) {
                                FinishManager.INSTANCE.setFinishCode(FinishManager.FinishCode.UPGRADED);
                                Prome.startDownload(info.getDownloadUrl(), true);
                                showDownloadViewFor(DefaultPromptActivity.this);
                            } else {
                                FinishManager.INSTANCE.setFinishCode(FinishManager.FinishCode.ERROR);
                                showToastFor(DefaultPromptActivity.this, "配置文件出现错误，请重新启动或手动检查升级");
                                finish();
                            }
                        } else {
                            showWifiHintViewFor(DefaultPromptActivity.this);
                        }
                    } else {
                        Toast.makeText(Prome.getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new View.OnClickListener() {
                        // Second listener, the decline action: it records CANCEL so the destroy
                        // callback receives it.
                        @Override
                        public void onClick(View v) {
                            FinishManager.INSTANCE.setFinishCode(FinishManager.FinishCode.CANCEL);
                            finish();
                        }
                    });
            rootView.addView(upgradeView);
        } else {
            // Unreadable upgrade info ends the flow with ERROR before any panel is built.
            FinishManager.INSTANCE.setFinishCode(FinishManager.FinishCode.ERROR);
            finish();
            Toast.makeText(DefaultPromptActivity.this, "升级文件解析出错", Toast.LENGTH_SHORT).show();
        }
    }

    public final void closeSelf() {
        finish();
    }

    public final void showUpgradeFailed() {
        finish();
        Toast.makeText(DefaultPromptActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
    }

    public final void showLatestVersionToast() {
        finish();
        // The "latest version" toast can be suppressed by config, but the activity closes either
        // way.
        if (!Prome.config.isHideSuccessToast()) {
            Toast.makeText(DefaultPromptActivity.this, "已经是最新版", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null-tolerant helpers, because views from config-supplied layouts may be missing or fail to
     * inflate.
     */
    public final void setViewVisibility(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public final void setClickListenerSafely(View v, View.OnClickListener listener) {
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    public static TextView getProgressText(DefaultPromptActivity inst) {
        return inst.progressText;
    }

    public static ProgressBar getProgressBar(DefaultPromptActivity inst) {
        return inst.progressBar;
    }

    public static View getDownloadNotificationHint(DefaultPromptActivity inst) {
        return inst.downloadNotificationHint;
    }

    public final void setupFocusBackground(final View v) {
        if (v == null) {
            return;
        }

        v.setFocusable(true);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.prome_btn_selector_focus);
                } else {
                    v.setBackgroundResource(R.drawable.prome_btn_selector);
                }
            }
        });
    }

    public final void openAppSettings(boolean hasPackage) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With hasPackage true, the app-details screen opens for a package URI naming this app.
        // With false, internal storage settings open with no data.
        intent.setAction(hasPackage ? "android.settings.APPLICATION_DETAILS_SETTINGS" : Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        if (hasPackage) {
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
        }
        // resolveActivity is checked first, so a device without the target screen gets a toast
        // instead of an ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(DefaultPromptActivity.this, "无法自动跳转，请手动设置", Toast.LENGTH_SHORT).show();
        }
    }

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a sub-type reads as 0 and is ignored.
            int action = intent.getIntExtra(EXT_DOWNLOAD_ACTION_TYPE, 0);
            if (action == DOWNLOAD_ACTION_PROGRESS) {
                int progress = intent.getIntExtra(EXT_DOWNLOAD_PROGRESS, 0);
                int total = intent.getIntExtra(EXT_DOWNLOAD_TOTAL, 0);
                if (getProgressBar(DefaultPromptActivity.this) != null) {
                    // The maximum is set before the progress, so the new value is not clamped
                    // against an older, smaller maximum.
                    getProgressBar(DefaultPromptActivity.this).setMax(total);
                    getProgressBar(DefaultPromptActivity.this).setProgress(progress);
                }
                if (getProgressText(DefaultPromptActivity.this) != null) {
                    // Float division before the cast gives whole percents. For example, progress
                    // 250 of total 1000 gives 25.0, shown as "25%".
                    int percent = (int) (progress * 100f / total);
                    getProgressText(DefaultPromptActivity.this).setText(percent + "%");
                }
            } else if (action == DOWNLOAD_ACTION_WIFI_CHANGE) {
                showWifiHintViewFor(DefaultPromptActivity.this);
            } else if (action == DOWNLOAD_ACTION_FINISH) {
                final String downloadFilePath = intent.getStringExtra(EXT_DOWNLOAD_FILE);
                final File file = new File(downloadFilePath);

                final UpgradeInfo upgradeInfo = PromeUtils.getUpgradeInfoFromLocal(FileUtils.getUpgradeFilePath());
                if (upgradeInfo != null) {
                    // The file is installed only if its MD5 matches the upgrade info. Otherwise
                    // the files are deleted and the upgrade panel stays up for a retry.
                    if (MD5.checkMD5(upgradeInfo.getFileMd5(), file)) {
                        PlatformUtils.installApk(context, file);
                    } else {
                        showToastFor(DefaultPromptActivity.this, "文件校验不匹配，请尝试重新下载");
                        // Files are located from a model rebuilt from the upgrade info, since the
                        // broadcast carries only a path.
                        PromeUtils.deleteDownloadFiles(PromeUtils.create(upgradeInfo));
                        showUpgradeViewFor(DefaultPromptActivity.this);
                        return;
                    }
                }
                // finish() runs after every other finish broadcast, including when the upgrade
                // info cannot be read.
                finish();
            }
        }
    }
}
