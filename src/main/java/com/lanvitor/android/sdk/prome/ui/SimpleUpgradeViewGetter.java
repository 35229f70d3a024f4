/*
 * Builds the upgrade dialog view from the library's fixed layout. It puts the version in the
 * title, caps the description scroll area at 270 dp, sets button text and the notice by strategy,
 * and shows the configured logo. Focus backgrounds and click listeners are handled the same way as
 * in OldUpgradeViewGetter.
 */
package com.lanvitor.android.sdk.prome.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.R;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.ui.widget.MaxHeightScrollView;

public class SimpleUpgradeViewGetter implements UpgradeViewGetter {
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
        View view = LayoutInflater.from(context).inflate(R.layout.prome_upgrade_dialog_v3, parent, false);

        // Title, content, scroll view, upgrade button and icon are used below without null checks,
        // so the layout must define them; notice and cancel are only touched through null-safe
        // helpers.
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvNotice = view.findViewById(R.id.tv_notice);
        TextView tvContent = view.findViewById(R.id.tv_content);
        MaxHeightScrollView svContent = view.findViewById(R.id.sv_content);
        TextView tvUpgradeNow = view.findViewById(R.id.prome_upgrade_now);
        TextView tvCancel = view.findViewById(R.id.prome_upgrade_cancel);
        ImageView ivIcon = view.findViewById(R.id.iv_icon);

        applyFocusBackground(tvUpgradeNow);
        applyFocusBackground(tvCancel);

        setClickListener(tvUpgradeNow, positiveListener);
        setClickListener(tvCancel, negativeListener);

        // Strategy 1 shows the notice and hides cancel; every other value hides the notice and
        // shows cancel.
        boolean forceUpgrade = upgradeInfo.getUpgradeStrategy() == 1;


        tvTitle.setText(String.format("发现新版本(%s)", upgradeInfo.getUpgradeVersion()));
        // Caps the description area so long text scrolls inside it rather than stretching the
        // dialog.
        svContent.setMaxHeight(dipToPx(270, context));
        tvContent.setText(upgradeInfo.getUpgradeDesc());

        if (forceUpgrade) {
            tvUpgradeNow.setText("立即升级");
            setViewVisibility(tvNotice, View.VISIBLE);
            setViewVisibility(tvCancel, View.GONE);
        } else {
            tvUpgradeNow.setText("立即体验");
            setViewVisibility(tvNotice, View.GONE);
            setViewVisibility(tvCancel, View.VISIBLE);
        }

        // Ids of 0 or below leave the image the layout already has.
        if (Prome.config.getLogoResourceId() > 0)
            ivIcon.setImageResource(Prome.config.getLogoResourceId());

        return view;
    }

    public final void setClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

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

    /**
     * Converts dp to pixels with the display density and rounds to the nearest whole pixel. For
     * example, 270 dp at density 2.0 gives 540 px, and at 1.5 gives 405 px.
     */
    public static int dipToPx(int dip, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
    }
}
