/*
 * Wraps a caller-supplied view in a fixed prompt frame with a close button and shows it as a
 * dialog. The constructor builds the whole view tree up front: it inflates the frame, places the
 * content view inside the top container and looks up the close button. onCreateView therefore just
 * returns that tree. setupView wires the close button, and the width and height setters change the
 * container's layout params.
 */
package com.lanvitor.android.sdk.widget.dialog.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import com.lanvitor.android.sdk.widget.R;
import com.lanvitor.android.sdk.widget.dialog.listener.OnButtonClickListener;
import com.lanvitor.android.sdk.widget.dialog.widget.base.SCCBaseDialog;

public class SCPromptDialog extends SCCBaseDialog {

    public FrameLayout topContainer;

    public final View contentView;
    public View rootView;
    public View closeButton;
    public OnButtonClickListener bottomButtonClickListener;

    /**
     * Inflating with a null root drops the layout root's own layout_ attributes, so the size comes
     * from the container it is added to.
     */
    public SCPromptDialog(Context context, @LayoutRes int layoutId) {
        this(context, LayoutInflater.from(context).inflate(layoutId, null, false));

    }

    public SCPromptDialog(Context context, View content) {
        super(context);
        contentView = content;
        rootView = LayoutInflater.from(mContext).inflate(R.layout.widget_dialog_prompt, null, false);
        topContainer = rootView.findViewById(R.id.top_container);
        // A view can have only one parent, so content that is already attached elsewhere makes
        // addView throw.
        topContainer.addView(content);
        closeButton = rootView.findViewById(R.id.dialog_close);
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public View onCreateView() {
        return rootView;
    }

    @Override
    public void setupView() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener that is set replaces the default dismiss entirely, so it must dismiss
                // the dialog itself if the dialog should close.
                if (bottomButtonClickListener != null) {
                    bottomButtonClickListener.onButtonClick();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setBottomButtononClickListener(final OnButtonClickListener listener) {
        bottomButtonClickListener = listener;
    }

    public void setContentWidth(int width) {
        ViewGroup.LayoutParams params = topContainer.getLayoutParams();
        params.width = width;
    }

    public void setContentHeight(int height) {
        ViewGroup.LayoutParams params = topContainer.getLayoutParams();
        params.height = height;
    }

}
