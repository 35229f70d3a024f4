/*
 * Entry screen with one login button. A user the storage helper reports as logged in goes straight
 * to the live settings screen; otherwise the login flow starts, and settings open only when it
 * returns RESULT_OK. initData closes a duplicate launcher start, and onDestroy uploads collected
 * stats.
 */
package com.lanvitor.android.liveproducer.main;

import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.setting.LiveSettingActivity;
import com.lanvitor.android.liveproducer.utils.StorageHelper;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int getLayoutRes() {
        return R.layout.activity_main;
    }

    @Override
    public void initData() {
        // When this instance is not the task root and the intent is a MAIN/LAUNCHER start, the
        // extra instance finishes, so the existing task is shown as it was.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.tv_login).setOnClickListener(this);
    }

    @Override
    public void loadData() {
        prepareData();
    }

    public final void prepareData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            // The request code must match the one the login screen is started with. Settings open
            // only after a successful login.
            if (requestCode == REQ_CODE_LOGIN_APP) {
                openLiveSetting();
            }
        }
        // super is called for every result, matched or not, so base-class handling still runs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_login) {
            //登录
            if (StorageHelper.getInstance().isAppLogin()) {
                openLiveSetting();
            } else {
                gotoAppLogin();
            }
        }
    }

    public final void openLiveSetting() {
        startActivity(new Intent(this, LiveSettingActivity.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stats are uploaded once this screen is destroyed, after the base cleanup.
        MobStat.uploadData();
    }
}
