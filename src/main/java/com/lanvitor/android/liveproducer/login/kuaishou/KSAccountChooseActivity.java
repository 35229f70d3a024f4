/*
 * Lets the user pick one of two accounts passed in the launching intent, showing each account's
 * avatar and name. It returns the chosen account's user id with RESULT_OK, or RESULT_CANCELED when
 * the back button is used.
 */
package com.lanvitor.android.liveproducer.login.kuaishou;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.base.BaseActivity;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.model.KsUserInfo;

import java.util.List;

public class KSAccountChooseActivity extends BaseActivity implements View.OnClickListener {

    public ImageView avatarView1, avatarView2;
    public TextView nameView1, nameView2;

    public List<KsUserInfo> users;

    @Override
    public void initData() {
        // The extra must hold a list of KsUserInfo with at least two entries. The cast is
        // unchecked.
        users = (List<KsUserInfo>) getIntent().getSerializableExtra(Constants.EXTRA_KUAISHOU_USERS);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);

        avatarView1 = findViewById(R.id.iv_avatar1);
        nameView1 = findViewById(R.id.tv_username1);


        avatarView2 = findViewById(R.id.iv_avatar2);
        nameView2 = findViewById(R.id.tv_username2);
        avatarView1.setOnClickListener(this);
        nameView1.setOnClickListener(this);
        avatarView2.setOnClickListener(this);
        nameView2.setOnClickListener(this);

        // Only the first two entries are shown, so any further accounts cannot be chosen here.
        KsUserInfo userInfo1 = users.get(0);
        Glide.with(this).load(userInfo1.getHeadUrl()).into(avatarView1);
        nameView1.setText(userInfo1.getUserName());

        KsUserInfo userInfo2 = users.get(1);
        Glide.with(this).load(userInfo2.getHeadUrl()).into(avatarView2);
        nameView2.setText(userInfo2.getUserName());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_kuaishou_account_choose;
    }

    /**
     * The avatar and the name of a slot both select the same index.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar1:
            case R.id.tv_username1:
                selectUser(0);
                break;
            case R.id.iv_avatar2:
            case R.id.tv_username2:
                selectUser(1);
                break;
            case R.id.iv_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * index is 0 or 1, matching the two slots. The caller reads the id under
     * EXTRA_KUAISHOU_USER_ID.
     */
    public final void selectUser(int index) {
        KsUserInfo userInfo = users.get(index);
        Intent intent = new Intent();
        intent.putExtra(Constants.EXTRA_KUAISHOU_USER_ID, userInfo.getUserId());
        setResult(RESULT_OK, intent);
        finish();
    }
}
