/*
 * Builds a confirm-style dialog. The with* methods store texts and listeners in fields, and
 * setupView applies them to the inflated views once, when SCCBaseDialog first creates the dialog.
 * Text changes made after the dialog was first shown reach the fields but not the screen. A
 * non-empty center text chooses the single-button layout and hides the left/right pair; otherwise
 * the side buttons show, with default captions when their texts are empty.
 */
package com.lanvitor.android.sdk.widget.dialog.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvitor.android.sdk.widget.R;
import com.lanvitor.android.sdk.widget.dialog.listener.OnButtonClickListener;
import com.lanvitor.android.sdk.widget.dialog.widget.base.SCCBaseDialog;

/**
 * Prompt with a title, a content and either one center button or left and right buttons, set up
 * through chained with* calls before it is shown. A button without a listener dismisses the dialog;
 * a listener takes over and dismisses it itself when wanted.
 */
public class SCDialog extends SCCBaseDialog {
    /**
     * Texts set by the with* calls; a null or empty title or content hides its view.
     */
    public String title;
    public String content;
    public String leftButtonText;
    public String rightButtonText;
    public String centerButtonText;

    /**
     * A null listener makes its button dismiss the dialog; a set listener replaces the dismissal.
     */
    public OnButtonClickListener leftButtonListener;
    public OnButtonClickListener rightButtonListener;
    public OnButtonClickListener centerButtonListener;

    /**
     * These stay null until onCreateView runs during onCreate, so they can't be used before the
     * dialog is first shown.
     */
    public TextView titleView;
    public TextView contentView;
    public TextView leftButtonView;
    public TextView rightButtonView;
    public TextView centerButtonView;
    public View sideButtons;

    public SCDialog(Context context) {
        super(context);
    }

    @Override
    public View onCreateView() {
        // Inflated without a parent because the base class hands the root to setContentView.
        View v = LayoutInflater.from(mContext).inflate(R.layout.widget_dialog_normal, null, false);
        titleView = v.findViewById(R.id.widget_dialog_title);
        contentView = v.findViewById(R.id.widget_dialog_content);
        sideButtons = v.findViewById(R.id.widget_dialog_side_buttons);
        leftButtonView = v.findViewById(R.id.widget_dialog_left);
        rightButtonView = v.findViewById(R.id.widget_dialog_right);
        centerButtonView = v.findViewById(R.id.widget_dialog_center);
        return v;
    }

    @Override
    public void setupView() {
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleView.setText(title);
        contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        contentView.setText(content);
        // Only the center text decides the layout, so a center listener with empty text never gets
        // a visible button.
        boolean center = !TextUtils.isEmpty(centerButtonText);
        centerButtonView.setVisibility(center ? View.VISIBLE : View.GONE);
        sideButtons.setVisibility(center ? View.GONE : View.VISIBLE);
        centerButtonView.setText(centerButtonText);
        // Empty side texts fall back to the fixed captions 取消 and 确定.
        leftButtonView.setText(TextUtils.isEmpty(leftButtonText) ? "取消" : leftButtonText);
        rightButtonView.setText(TextUtils.isEmpty(rightButtonText) ? "确定" : rightButtonText);
        // The lambdas read the listener fields at click time, so a listener set after showing
        // still takes effect, unlike the texts.
        centerButtonView.setOnClickListener(v -> click(centerButtonListener));
        leftButtonView.setOnClickListener(v -> click(leftButtonListener));
        rightButtonView.setOnClickListener(v -> click(rightButtonListener));
    }

    /**
     * With a listener set, the tap alone leaves the dialog open; the listener must dismiss it if
     * wanted.
     */
    private void click(OnButtonClickListener listener) {
        if (listener != null) {
            listener.onButtonClick();
        } else {
            dismiss();
        }
    }

    public SCDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    public SCDialog withContent(String content) {
        this.content = content;
        return this;
    }

    public SCDialog withCenterButton(String text, OnButtonClickListener listener) {
        this.centerButtonText = text;
        this.centerButtonListener = listener;
        return this;
    }

    /**
     * The one-argument overloads set only the text or only the listener and leave the other as it
     * was.
     */
    public SCDialog withLeftButton(String text) {
        this.leftButtonText = text;
        return this;
    }

    public SCDialog withRightButton(String text) {
        this.rightButtonText = text;
        return this;
    }

    public SCDialog withLeftButton(OnButtonClickListener listener) {
        this.leftButtonListener = listener;
        return this;
    }

    public SCDialog withRightButton(OnButtonClickListener listener) {
        this.rightButtonListener = listener;
        return this;
    }

    public SCDialog withLeftButton(String text, OnButtonClickListener listener) {
        this.leftButtonText = text;
        this.leftButtonListener = listener;
        return this;
    }

    public SCDialog withRightButton(String text, OnButtonClickListener listener) {
        this.rightButtonText = text;
        this.rightButtonListener = listener;
        return this;
    }
}
