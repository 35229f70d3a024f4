/*
 * Implementations build the panel view for the given info and attach the two supplied click
 * listeners to its positive and negative actions.
 */
package com.lanvitor.android.sdk.prome.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvitor.android.sdk.prome.model.UpgradeInfo;

/**
 * 生成升级提示面板
 */
public interface UpgradeViewGetter {
    View getUpgradeView(Context context, ViewGroup parent, UpgradeInfo upgradeInfo,
                        View.OnClickListener positiveListener, View.OnClickListener negativeListener);
}
