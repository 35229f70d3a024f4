package com.lanvitor.android.liveproducer.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * 在页面上挂一个无界面的Fragment，供接收startActivityForResult的结果；提前创建，因为Fragment提交是异步的
 */
public class RequestResult {
    public static final String TAG = "liveproducer.RequestResult";

    public final Fragment fragment;

    public RequestResult(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag(TAG);
        if (existing == null) {
            existing = new Fragment();
            manager.beginTransaction().add(existing, TAG).commitAllowingStateLoss();
        }
        fragment = existing;
    }
}
