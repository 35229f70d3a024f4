/*
 * Builds an update prompt that can't be cancelled, with an optional title, an optional message,
 * and either two buttons or a single center button. The with methods only store values and return
 * the dialog for chaining. onCreateView inflates the layout and binds the view fields. setupView
 * then copies the stored values into those views, so it needs onCreateView to have run first, and
 * this class doesn't apply values stored after setupView. show catches a window token failure
 * instead of crashing.
 */
package com.lanvitor.android.sdk.widget.dialog.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvitor.android.sdk.widget.R;
import com.lanvitor.android.sdk.widget.dialog.listener.OnButtonClickListener;
import com.lanvitor.android.sdk.widget.dialog.widget.base.SCCBaseDialog;

public class SCUpdateDialog extends SCCBaseDialog {
    public String title;
    public String content;
    public String leftButtonText;
    public String rightButtonText;
    public String centerButtonText;
    /**
     * Applied to the message text only when a message is shown; by default the message is
     * centered.
     */
    public int contentGravity = Gravity.CENTER;

    public OnButtonClickListener leftButtonListener;
    public OnButtonClickListener rightButtonListener;
    public OnButtonClickListener centerButtonListener;

    public TextView titleView;
    public TextView contentView;
    public TextView leftButtonView;
    public TextView rightButtonView;


    public SCUpdateDialog(Context context) {
        super(context);
        // Back presses and outside taps don't close the dialog, so it ends only through a button
        // handler or a dismiss call from the caller.
        setCancelable(false);
    }

    @Override
    public View onCreateView() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.widget_dialog_update, null, false);

        titleView = v.findViewById(R.id.dialog_list_tv_title);
        contentView = v.findViewById(R.id.dialog_tv_content);
        leftButtonView = v.findViewById(R.id.dialog_list_tv_buttom);
        v.findViewById(R.id.dialog_button_line);
        rightButtonView = v.findViewById(R.id.dialog_list_tv_top);

        return v;
    }

    @Override
    public void setupView() {

        // The title and message views become visible only when their text is non-empty; otherwise
        // they keep the visibility the layout gives them.
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
            contentView.setGravity(contentGravity);
        }
        // The left and right buttons get text and handlers when no center text is set. Null or
        // empty texts fall back to fixed default labels.
        if (TextUtils.isEmpty(centerButtonText)) {
            leftButtonView.setText(TextUtils.isEmpty(leftButtonText) ? "稍后再说" : leftButtonText);
            rightButtonView.setText(TextUtils.isEmpty(rightButtonText) ? "立即体验" : rightButtonText);
            leftButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the button just dismisses; a listener replaces that
                    // default, so dismissing is left to it.
                    if (leftButtonListener != null) {
                        leftButtonListener.onButtonClick();
                    } else {
                        dismiss();
                    }
                }
            });
            rightButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rightButtonListener != null) {
                        rightButtonListener.onButtonClick();
                    } else {
                        dismiss();
                    }
                }
            });
        } else {
            // Center mode: the right button alone carries the center text and listener.
            leftButtonView.setVisibility(View.GONE);
            // The left and right texts and listeners are ignored in this branch; for example,
            // withLeftButton("A") plus withCenterButton("B") gives one button reading B.
            rightButtonView.setText(centerButtonText);
            rightButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (centerButtonListener != null) {
                        centerButtonListener.onButtonClick();
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void show() {
        try {
            // Dialog.show throws BadTokenException when the window token is no longer valid, such
            // as after the host activity has finished; the trace is printed and the dialog is not
            // shown.
            super.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    public SCUpdateDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    public SCUpdateDialog withContent(String content) {
        this.content = content;
        return this;
    }

    public SCUpdateDialog withContentGravity(int contentGravity) {
        this.contentGravity = contentGravity;
        return this;
    }

    public SCUpdateDialog withLeftButton(String text) {
        this.leftButtonText = text;
        return this;
    }

    public SCUpdateDialog withRightButton(String text) {
        this.rightButtonText = text;
        return this;
    }

    /**
     * A non-empty center text switches setupView to single-button mode; null or empty text keeps
     * the two-button layout.
     */
    public SCUpdateDialog withCenterButton(String text) {
        this.centerButtonText = text;
        return this;
    }

    public SCUpdateDialog withLeftButton(String text, OnButtonClickListener listener) {
        this.leftButtonText = text;
        this.leftButtonListener = listener;
        return this;
    }

    public SCUpdateDialog withRightButton(String text, OnButtonClickListener listener) {
        this.rightButtonText = text;
        this.rightButtonListener = listener;
        return this;
    }

    /**
     * Sets only the handler, so the button keeps any left text set earlier, or else the fixed
     * default label.
     */
    public SCUpdateDialog withLeftButton(OnButtonClickListener listener) {
        this.leftButtonListener = listener;
        return this;
    }

    public SCUpdateDialog withRightButton(OnButtonClickListener listener) {
        this.rightButtonListener = listener;
        return this;
    }


    public SCUpdateDialog withCenterButton(String text, OnButtonClickListener listener) {
        this.centerButtonText = text;
        this.centerButtonListener = listener;
        return this;
    }
}
