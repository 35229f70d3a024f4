/*
 * Shows a loading dialog whose message is fixed at construction and written into its view by
 * setupView when the dialog is first created.
 */
package com.lanvitor.android.sdk.widget.dialog.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvitor.android.sdk.widget.R;
import com.lanvitor.android.sdk.widget.dialog.widget.base.SCCBaseDialog;

/**
 * A spinner with a message.
 */
public class SCLoadingDialog extends SCCBaseDialog {
    /**
     * Final, so the message can't change after construction; a null message shows empty text.
     */
    public final String message;
    public TextView messageView;

    public SCLoadingDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public View onCreateView() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.widget_dialog_loading, null, false);
        messageView = v.findViewById(R.id.widget_loading_message);
        return v;
    }

    @Override
    public void setupView() {
        messageView.setText(message);
    }
}
