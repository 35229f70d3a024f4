/*
 * Builds the upgrade dialog view from a layout chosen by the caller, then fills in the title,
 * version and description from UpgradeInfo. Strategy 1 hides the cancel button and shows the
 * force-upgrade text; other strategies do the reverse. Every view lookup is null-checked, so a
 * layout may leave out any of these ids.
 */
package com.lanvitor.android.sdk.prome.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvitor.android.sdk.prome.R;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;

public class OldUpgradeViewGetter implements UpgradeViewGetter {
    /**
     * Inflated on each getUpgradeView call; it should hold the prome_upgrade_* ids for those parts
     * to be filled in.
     */
    public int layoutId;

    public OldUpgradeViewGetter(int layoutId) {
        this.layoutId = layoutId;
    }

    public final void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public View getUpgradeView(@NonNull Context context,
                               @NonNull ViewGroup parent,
                               @NonNull UpgradeInfo upgradeInfo,
                               @NonNull View.OnClickListener positiveListener,
                               @NonNull View.OnClickListener negativeListener) {
        // Passing parent with attachToRoot false applies the parent's layout params but leaves
        // attaching to the caller.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        TextView tvTitle = view.findViewById(R.id.prome_upgrade_title);
        TextView tvVersionInfo = view.findViewById(R.id.prome_tv_upgrade_version_info);
        TextView tvUpgradeContent = view.findViewById(R.id.prome_upgrade_content);
        TextView tvForceUpgradeContent = view.findViewById(R.id.prome_upgrade_force_content);
        TextView tvUpgradeNow = view.findViewById(R.id.prome_upgrade_now);
        TextView tvCancel = view.findViewById(R.id.prome_upgrade_cancel);

        applyFocusBackground(tvUpgradeNow);
        applyFocusBackground(tvCancel);

        setClickListener(tvUpgradeNow, positiveListener);
        setClickListener(tvCancel, negativeListener);

        // Only strategy 1 counts here; 2, 3 and any other value get the cancelable layout.
        boolean forceUpgrade = upgradeInfo.getUpgradeStrategy() == 1;

        if (tvTitle != null) {
            tvTitle.setText("新版本升级");
        }
        if (tvVersionInfo != null) {
            tvVersionInfo.setText(String.format("最新版本(%s)", upgradeInfo.getUpgradeVersion()));
        }
        if (tvUpgradeContent != null) {
            tvUpgradeContent.setText(upgradeInfo.getUpgradeDesc());
        }

        if (forceUpgrade) {
            setViewVisibility(tvCancel, View.GONE);
            setViewVisibility(tvForceUpgradeContent, View.VISIBLE);
        } else {
            setViewVisibility(tvCancel, View.VISIBLE);
            setViewVisibility(tvForceUpgradeContent, View.GONE);
        }

        return view;
    }

    public final void setClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Makes the button focusable so it can take key focus, then swaps between the focus and normal
     * selector drawables as focus changes. Nothing is set until the first focus change, so the
     * layout's own background shows before then.
     */
    public final void applyFocusBackground(final View target) {
        if (target == null) {
            return;
        }
        target.setFocusable(true);
        target.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    target.setBackgroundResource(R.drawable.prome_btn_selector_focus);
                } else {
                    target.setBackgroundResource(R.drawable.prome_btn_selector);
                }
            }
        });
    }

}
