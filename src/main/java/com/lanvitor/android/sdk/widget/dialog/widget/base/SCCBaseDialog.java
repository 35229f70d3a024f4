/*
 * Gives the SDK dialogs a shared style and a two-step template: onCreate inflates the subclass
 * view, sets it as content, then calls setupView, which may rely on views found by onCreateView.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lanvitor.android.sdk.widget.R;

/**
 * Base of the SDK dialogs. The view is built from onCreateView() and set up by setupView() when
 * the dialog is first shown, so subclasses may configure themselves after construction.
 */
public abstract class SCCBaseDialog extends Dialog {
    /**
     * The construction context, kept so subclasses can inflate their layouts.
     */
    public Context mContext;

    public SCCBaseDialog(Context context) {
        super(context, R.style.lanvitor_widget_dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before setupView, which fills the views looked up in onCreateView.
        setContentView(onCreateView());
        setupView();
    }

    public abstract View onCreateView();

    public abstract void setupView();
}
