/*
 * Shows how long the finished live ran and offers a way back to the main screen. Following
 * BaseActivity's order, initData reads the duration extra, defaulting to 0, before initViews
 * formats it. The back button starts MainActivity without finishing this screen.
 */
package com.lanvitor.android.liveproducer.end;

import android.content.Intent;
import android.widget.TextView;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.main.MainActivity;
import com.lanvitor.android.liveproducer.utils.TimeFormatUtils;

public class LiveEndActivity extends BaseActivity {

    public int duration;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_live_end;
    }

    @Override
    public void initViews() {
        TextView durationText = findViewById(R.id.tv_duration);
        durationText.setText("直播时长 " + TimeFormatUtils.parseTime(duration));
        findViewById(R.id.tv_back_home).setOnClickListener(v -> {
            Intent intent = new Intent(LiveEndActivity.this, MainActivity.class);
            startActivity(intent);
        });
    }

    @Override
    public void initData() {
        duration = getIntent().getIntExtra(Constants.EXTRA_LIVE_DURATION, 0);
    }

    @Override
    public void loadData() {
    }

}
