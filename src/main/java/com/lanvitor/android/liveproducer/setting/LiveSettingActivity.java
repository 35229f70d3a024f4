/*
 * Lets the user pick a live-streaming platform, edit the broadcast settings and hand off to the
 * chosen platform. initData loads a LiveSetting from StorageHelper, and that same object is shared
 * with each platform object. Text fields and media choosers write back into it and save it.
 * Choosing a spinner entry builds a TaobaoLive or KuaishouLive the first time, shows its config
 * layout and makes it livePlatform. The finish button saves the fields, may resolve the pull
 * content over the network, then passes control to livePlatform. Storage permission is requested
 * at start, and a dialog asks again while it is denied.
 */
package com.lanvitor.android.liveproducer.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.base.TextWatcherDelegate;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.model.LivePushInfo;
import com.lanvitor.android.liveproducer.model.LiveSetting;
import com.lanvitor.android.liveproducer.model.MediaInfo;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.model.LiveDetailInfo;
import com.lanvitor.android.liveproducer.net.service.DefaultResponseCallback;
import com.lanvitor.android.liveproducer.net.service.LiveService;
import com.lanvitor.android.liveproducer.preview.PreviewActivity;
import com.lanvitor.android.liveproducer.setting.adapter.PlatformAdapter;
import com.lanvitor.android.liveproducer.utils.MobStatUtils;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.liveproducer.view.MediaChoose;
import com.lanvitor.android.liveproducer.view.MediaChooseLayout;
import com.lanvitor.android.liveproducer.view.adapter.MediaAdapter;
import com.lanvitor.android.sdk.sclive.utils.DensityUtil;
import com.lanvitor.android.sdk.widget.dialog.listener.OnButtonClickListener;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LiveSettingActivity extends BaseActivity implements View.OnClickListener, BaseLivePlatform.LoginListener {
    
    public Spinner platformSpinner;
    public TextView finishButton;
    
    public EditText pullContentInput;
    public EditText chartletTitleInput;
    public EditText chartletContent1Input;
    public EditText chartletContent2Input;
    public EditText chartletContent3Input;
    
    public MediaChoose videoChoose;
    public MediaChoose imageChoose;
    
    public View taobaoSettingLayout;
    public View kuaishouSettingLayout;
    
    public SCDialog permissionDialog;
    
    /**
     * One settings object, shared by reference with both platform objects and every listener
     * below. Changes are persisted by calling StorageHelper.saveLiveSetting(), which takes no
     * argument, so it saves whatever state StorageHelper itself holds.
     */
    public LiveSetting liveSetting;
    public SCLoadingDialog loadingDialog;
    
    /**
     * Platform object now in charge, or null when the selected entry is neither Taobao nor
     * Kuaishou. A null here makes completeSetup show a toast instead of completing.
     */
    public BaseLivePlatform livePlatform;
    public Platform platform;
    
    /**
     * Each platform object is built on first selection and then kept, so switching away and back
     * reuses the same instance.
     */
    public TaobaoLive taobaoLive;
    public KuaishouLive kuaishouLive;
    
    @Override
    public int getLayoutRes() {
        return R.layout.activity_live_setting;
    }
    
    @Override
    public void initData() {
        MobStatUtils.onEvent(Constants.EVENT_LOGIN_SZ_V);
        // The loaded settings keep earlier pull text, chartlet text and media. pushInfo is
        // replaced with a fresh LivePushInfo every time the screen opens, so any stored push info
        // is not carried over.
        liveSetting = StorageHelper.getInstance().loadLiveSetting();
        liveSetting.pushInfo = new LivePushInfo();
    }
    
    @Override
    public void initViews() {
        // The permission request starts before any view is wired up. Its answer arrives later in
        // onRequestPermissionsResult.
        requestStoragePermissions();
        
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_live_previews).setOnClickListener(this);
        findViewById(R.id.tv_refresh_previews).setOnClickListener(this);
        findViewById(R.id.tv_preview_chartlet).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        finishButton = findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(this);
        pullContentInput = findViewById(R.id.et_taobao_pw);
        chartletTitleInput = findViewById(R.id.et_chartlet_title);
        chartletContent1Input = findViewById(R.id.et_chartlet_content1);
        chartletContent2Input = findViewById(R.id.et_chartlet_content2);
        chartletContent3Input = findViewById(R.id.et_chartlet_content3);
        taobaoSettingLayout = findViewById(R.id.layouy_taobao_setting);
        kuaishouSettingLayout = findViewById(R.id.layout_kuaishou_setting);
        
        platformSpinner = findViewById(R.id.spinner_live_platform);
        final PlatformAdapter adapter = new PlatformAdapter();
        platformSpinner.setAdapter(adapter);
        // Drops the list 48dp below the spinner's top, converted to pixels for this display.
        platformSpinner.setDropDownVerticalOffset(DensityUtil.dip2px(this, 48f));
        platformSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Tells the adapter which row is current before the platform is read back from it.
                adapter.setSelectedPosition(position);
                platform = adapter.getItem(position);

                // 淘宝直播平台
                if (platform == Platform.TAOBAO) {
                    // 在平台被第一次选中后才初始化实例
                    if (taobaoLive == null) {
                        // The platform object gets the activity, its config layout, the shared
                        // settings and this activity as login listener. onLoginFail can then reset
                        // the spinner.
                        taobaoLive = new TaobaoLive(LiveSettingActivity.this);
                        taobaoLive.setConfigView(taobaoSettingLayout);
                        taobaoLive.setLiveSetting(liveSetting);
                        taobaoLive.setLoginListener(LiveSettingActivity.this);
                    }

                    // 仅在切换平台时更新
                    if (livePlatform != taobaoLive) {
                        livePlatform = taobaoLive;
                        kuaishouSettingLayout.setVisibility(View.GONE);
                        taobaoSettingLayout.setVisibility(View.VISIBLE);
                    }

                    finishButton.setText("完成设置");
                    // 快手直播平台
                } else if (platform == Platform.KUAISHOU) {
                    // 在平台被第一次选中后才初始化实例
                    if (kuaishouLive == null) {
                        // loadingDialog is read here at selection time, so this platform gets
                        // whatever dialog the field holds when Kuaishou is first chosen.
                        kuaishouLive = new KuaishouLive(LiveSettingActivity.this, loadingDialog);
                        kuaishouLive.setConfigView(kuaishouSettingLayout);
                        kuaishouLive.setLiveSetting(liveSetting);
                        kuaishouLive.setLoginListener(LiveSettingActivity.this);
                    }

                    // 仅在切换平台时更新
                    if (livePlatform != kuaishouLive) {
                        livePlatform = kuaishouLive;
                        kuaishouSettingLayout.setVisibility(View.VISIBLE);
                        taobaoSettingLayout.setVisibility(View.GONE);
                    }

                    finishButton.setText("立即开播");
                } else {
                    livePlatform = null;

                    kuaishouSettingLayout.setVisibility(View.GONE);
                    taobaoSettingLayout.setVisibility(View.GONE);
                    finishButton.setText("完成设置");
                }

                // Called on every selection, even when the same platform is chosen again. Only the
                // layout swap above is skipped in that case.
                if (livePlatform != null) {
                    livePlatform.onSelected();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Asks the spinner to select position -1 once all listeners are set.
        platformSpinner.setSelection(-1);

        MediaChooseLayout videoChooseLayout = findViewById(R.id.mcl_video);
        MediaChooseLayout imageChooseLayout = findViewById(R.id.mcl_image);
        videoChoose = videoChooseLayout.getMediaChoose();
        imageChoose = imageChooseLayout.getMediaChoose();
        
        // Setup listeners
        pullContentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each text field copies its text into liveSetting and saves only when it loses
                // focus, not on every keystroke. finishSetting copies all fields again, in case
                // one still has focus.
                if (!hasFocus) {
                    liveSetting.pullInfo.content = pullContentInput.getText().toString();
                    StorageHelper.getInstance().saveLiveSetting();
                }
            }
        });
        
        chartletTitleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    liveSetting.chartlet.title = chartletTitleInput.getText().toString();
                    StorageHelper.getInstance().saveLiveSetting();
                }
            }
        });
        
        chartletContent1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    liveSetting.chartlet.content1 = chartletContent1Input.getText().toString();
                    StorageHelper.getInstance().saveLiveSetting();
                }
            }
        });
        
        chartletContent2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    liveSetting.chartlet.content2 = chartletContent2Input.getText().toString();
                    StorageHelper.getInstance().saveLiveSetting();
                }
            }
        });
        
        chartletContent3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    liveSetting.chartlet.content3 = chartletContent3Input.getText().toString();
                    StorageHelper.getInstance().saveLiveSetting();
                }
            }
        });
        
        // Setup views
        loadingDialog = new SCLoadingDialog(this, "正在加载...");
        // Not cancelable, so the user cannot dismiss it while a request that uses it is running.
        loadingDialog.setCancelable(false);
        
        // Saved text is restored before the order-checking watchers below are added. This way
        // restoring content2 or content3 is never cleared by them.
        pullContentInput.setText(liveSetting.pullInfo.content);
        chartletTitleInput.setText(liveSetting.chartlet.title);
        chartletContent1Input.setText(liveSetting.chartlet.content1);
        chartletContent2Input.setText(liveSetting.chartlet.content2);
        chartletContent3Input.setText(liveSetting.chartlet.content3);
        
        // 贴纸内容需按顺序填写，前一项为空时清空本项
        chartletContent1Input.addTextChangedListener(new TextWatcherDelegate() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Example: if the title is empty and the user types "a" into content1, the edit is
                // cleared and the hint shown. The same rule chains content2 to content1 and
                // content3 to content2.
                if (chartletTitleInput.length() == 0) {
                    editable.clear();
                    showMessage("请按顺序填写");
                }
            }
        });
        chartletContent2Input.addTextChangedListener(new TextWatcherDelegate() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (chartletContent1Input.length() == 0) {
                    editable.clear();
                    showMessage("请按顺序填写");
                }
            }
        });
        chartletContent3Input.addTextChangedListener(new TextWatcherDelegate() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (chartletContent2Input.length() == 0) {
                    editable.clear();
                    showMessage("请按顺序填写");
                }
            }
        });
        
        // Load data
        videoChoose.initData(liveSetting.videos, true, true);
        imageChoose.initData(liveSetting.images, true, false);
        
        videoChoose.setOnEditMediaListener(new MediaChoose.OnEditMediaListener() {
            @Override
            public void onAddMedia(MediaInfo mediaInfo) {
                // Add and remove change the list in liveSetting before saving. onUpdateMedia
                // changes no list and only persists the current state.
                liveSetting.videos.add(mediaInfo);
                StorageHelper.getInstance().saveLiveSetting();
            }

            @Override
            public void onRemoveMedia(MediaInfo mediaInfo) {
                liveSetting.videos.remove(mediaInfo);
                StorageHelper.getInstance().saveLiveSetting();
            }

            @Override
            public void onUpdateMedia(MediaInfo mediaInfo) {
                StorageHelper.getInstance().saveLiveSetting();
            }
        });
        imageChoose.setOnEditMediaListener(new MediaChoose.OnEditMediaListener() {
            @Override
            public void onAddMedia(MediaInfo mediaInfo) {
                liveSetting.images.add(mediaInfo);
                StorageHelper.getInstance().saveLiveSetting();
            }

            @Override
            public void onRemoveMedia(MediaInfo mediaInfo) {
                liveSetting.images.remove(mediaInfo);
                StorageHelper.getInstance().saveLiveSetting();
            }

            @Override
            public void onUpdateMedia(MediaInfo mediaInfo) {
                StorageHelper.getInstance().saveLiveSetting();
            }
        });
    }
    
    @Override
    public void loadData() {
        // Nothing to do
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only successful results are handled, from the picker of images or of videos.
        // requireNonNull throws if the chooser has no adapter yet.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaAdapter.TYPE_SELECT_IMAGE) {
                if (livePlatform != null) {
                    // The analytics event is sent only when a platform is chosen, tagged with that
                    // platform.
                    MobStatUtils.onEvent(Constants.EVENT_ZBJSZ_PICTURE_C, livePlatform.getPlatform());
                }
                Objects.requireNonNull(imageChoose.getAdapter()).onActivityResult(requestCode, data);
            } else if (requestCode == MediaAdapter.TYPE_SELECT_VIDEO) {
                if (livePlatform != null) {
                    MobStatUtils.onEvent(Constants.EVENT_ZBJSZ_VIDEO_C, livePlatform.getPlatform());
                }
                Objects.requireNonNull(videoChoose.getAdapter()).onActivityResult(requestCode, data);
            }
        }

        // Every result, handled or not, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View view) {
        // Ids not listed fall through to default and do nothing.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_logout:
                showLogoutDialog();
                break;
            case R.id.btn_finish:
                finishSetting();
                break;
            case R.id.tv_preview_chartlet:
                openPreview();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onLoginFail() {
        // Moves the spinner to its first entry after a failed login. That re-runs onItemSelected,
        // which swaps livePlatform and the visible layout to match that entry.
        platformSpinner.setSelection(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Adds up every result code. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the
        // sum is 0 only if nothing was denied. Example: read granted and write denied gives 0 +
        // (-1) = -1, so the dialog shows. An empty result array sums to 0 and shows nothing.
        int granted = 0;

        for (int value : grantResults) {
            granted += value;
        }

        if (granted != PackageManager.PERMISSION_GRANTED) {
            // The dialog is built once and reused. Its button dismisses it and asks for permission
            // again, so the loop repeats until the user grants.
            if (permissionDialog == null) {
                permissionDialog = new SCDialog(this)
                        .withTitle("提示")
                        .withContent("使用移动导播台App需要必要的存储权限")
                        .withCenterButton("确定", () -> {
                            permissionDialog.dismiss();
                            requestStoragePermissions();
                        });
            }

            permissionDialog.show();
        }
    }
    
    public final void requestLogout() {
        // The dialog is handed to the callback. Only in onSuccess is local login state cleared and
        // the screen closed, so on any other outcome the user stays here.
        LiveService.userLogout(new DefaultResponseCallback<Object>(loadingDialog) {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                StorageHelper.getInstance().logout();
                LiveSettingActivity.this.finish();
            }
        });
    }
    
    /**
     * Order matters: the fields are saved first, so the pull text checked below is what is on
     * screen now. Any network step runs before the platform is told setup is done.
     */
    public final void finishSetting() {
        if (livePlatform != null) {
            // The analytics event is skipped when no platform is chosen. Saving and the steps
            // after it still run.
            MobStatUtils.onEvent(Constants.EVENT_ZBJSZ_DONE_C, livePlatform.getPlatform());
        }

        saveSettings();
        // With pull text present, completeSetup runs only from onSuccess, after the parsed details
        // are merged into pullInfo and saved. With empty text it runs at once.
        if (!TextUtils.isEmpty(liveSetting.pullInfo.content)) {
            LiveService.taobaoLiveUrlParse(liveSetting.pullInfo.content, new DefaultResponseCallback<LiveDetailInfo>(loadingDialog) {
                @Override
                public void onSuccess(LiveDetailInfo result) {
                    super.onSuccess(result);
                    liveSetting.pullInfo.updateBy(result);
                    StorageHelper.getInstance().saveLiveSetting();
                    completeSetup();
                }
            });
        } else {
            completeSetup();
        }
    }
    
    /**
     * Confirming closes this dialog first and then starts the logout request. Cancel only closes
     * the dialog.
     */
    public final void showLogoutDialog() {
        SCDialog dialog = new SCDialog(this);
        dialog.withContent("退出后不会删除素材信息，已登录第三方账号同步退出")
                .withRightButton("确认", new OnButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        dialog.dismiss();
                        requestLogout();
                    }
                })
                .withLeftButton("取消", new OnButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    
    /**
     * Copies every text field into liveSetting in one pass and saves once. This covers a field
     * that never lost focus, so its focus listener never saved it.
     */
    public final void saveSettings() {
        liveSetting.pullInfo.content = pullContentInput.getText().toString();
        liveSetting.chartlet.title = chartletTitleInput.getText().toString();
        liveSetting.chartlet.content1 = chartletContent1Input.getText().toString();
        liveSetting.chartlet.content2 = chartletContent2Input.getText().toString();
        liveSetting.chartlet.content3 = chartletContent3Input.getText().toString();
        
        StorageHelper.getInstance().saveLiveSetting();
    }
    
    public final void openPreview() {
        startActivity(new Intent(this, PreviewActivity.class));
    }
    
    /**
     * The last step of finishSetting. The chosen platform decides what comes next, and with no
     * platform only a toast is shown.
     */
    public final void completeSetup() {
        if (livePlatform != null) {
            livePlatform.onSetCompleted();
        } else {
            Toast.makeText(this, "请选择直播平台", Toast.LENGTH_SHORT).show();
        }
    }
    
    public final void requestStoragePermissions() {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        
        List<String> permissionList = new ArrayList<>();
        
        // Collects only the permissions not yet granted, so the user is never asked again for one
        // already held.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        
        // When both are already granted, no request is made and onRequestPermissionsResult is not
        // called. The result comes back under REQ_CODE_PERMISSION, which this class inherits.
        if (permissionList.size() != 0) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), REQ_CODE_PERMISSION);
        }
    }
}
