/*
 * Base screen that fixes the creation order setContentView, initData, initViews, loadData, and
 * offers helpers for toasts, the app login screen and permission-gated actions. A permission
 * request stores its action in pendingPermissionAction. onRequestPermissionsResult runs that
 * action when every result is granted, or shows a dialog that asks again. The request codes are
 * public so subclasses and callers can tell results apart.
 */
package com.lanvitor.android.liveproducer.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvitor.android.liveproducer.login.AppLoginActivity;
import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Login codes sit in the 10000 block, apart from the permission and failure codes below, so
     * result handlers can tell them apart.
     */
    public static final int REQ_CODE_LOGIN_APP = 10000;
    public static final int REQ_CODE_LOGIN_TAOBAO = 10001;
    public static final int REQ_CODE_LOGIN_KUAISHOU = 10002;
    public static final int REQ_CODE_LOGIN_DOUYIN = 10003;

    public static final int REQ_CODE_PERMISSION = 20000;
    public static final int RESULT_CODE_FAILURE = 30000;

    /**
     * Set only when a request is actually sent, and kept after it runs.
     */
    public Runnable pendingPermissionAction;

    /**
     * Requests only the permissions not yet granted: with CAMERA granted and RECORD_AUDIO not,
     * only RECORD_AUDIO is asked for. If none are missing, the action runs at once on the calling
     * thread with no callback.
     */
    public void checkAndRequestPermission(Runnable permissionAction, String... permissions) {
        List<String> needRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(permission);
            }
        }
        if (needRequest.size() != 0) {
            pendingPermissionAction = permissionAction;
            ActivityCompat.requestPermissions(this, needRequest.toArray(new String[0]), REQ_CODE_PERMISSION);
        } else {
            permissionAction.run();
        }
    }

    public void showMessage(String msg) {
        showMessage(msg, Toast.LENGTH_SHORT);
    }

    public void showMessage(String msg, int length) {
        Toast.makeText(this, msg, length).show();
    }

    public void gotoAppLogin() {
        startActivityForResult(new Intent(this, AppLoginActivity.class), REQ_CODE_LOGIN_APP);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views exist before initData, and initData runs before initViews so view setup can use
        // the fields it reads from the intent.
        setContentView(getLayoutRes());
        initData();
        // A screen that finished in initData has nothing to show.
        if (isFinishing()) return;
        initViews();
        loadData();
    }

    public abstract int getLayoutRes();

    /**
     * 初始化Views
     */
    public abstract void initViews();

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 加载数据
     */
    public abstract void loadData();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only if every
        // result is granted: [0, -1] gives -1 and builds the dialog. An empty result array also
        // sums to 0 and takes the granted branch. The request code is not checked.
        int flag = 0;
        for (int grantResult : grantResults) {
            flag += grantResult;
        }
        if (flag != PackageManager.PERMISSION_GRANTED) {
            SCDialog permissionDialog = new SCDialog(this);
            permissionDialog.withTitle("提示").withContent("使用移动导播台App需要必要的权限").withCenterButton("确定", () -> {
                permissionDialog.dismiss();
                // Retries with the same permissions; checkAndRequestPermission drops any granted
                // in the meantime.
                checkAndRequestPermission(pendingPermissionAction, permissions);
            });
            // Only a request made through checkAndRequestPermission asks again here; screens that
            // request by themselves show their own dialog.
            if (pendingPermissionAction != null) {
                permissionDialog.show();
            }
        } else {
            if (pendingPermissionAction != null) {
                pendingPermissionAction.run();
            }
        }
    }

}
