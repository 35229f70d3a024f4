/*
 * A LinearLayout that inflates a title TextView and a MediaChoose list into itself and configures
 * both from XML attributes. initViews reads mode and title, falls back to the vertical mode and
 * the default title when either is absent, and pushes them into the child views. getMediaChoose
 * exposes the list so callers can set its data and listeners.
 */
package com.lanvitor.android.liveproducer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanvitor.android.liveproducer.R;

/**
 * 标题 + 列表的形式
 */
public class MediaChooseLayout extends LinearLayout {

    public TextView titleView;
    public MediaChoose mediaChoose;

    public String title = "媒体素材";
    public String mode = MediaChoose.MODE_VERTICAL;

    public MediaChooseLayout(Context context) {
        this(context, null);
    }

    public MediaChooseLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaChooseLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MediaChooseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    public final void initViews(Context context, @Nullable AttributeSet attrs) {
        // Attaches the inflated children directly to this layout, so the ids looked up below must
        // exist in layout_media_choose.
        inflate(context, R.layout.layout_media_choose, this);

        titleView = findViewById(R.id.tv_title);
        mediaChoose = findViewById(R.id.rv_media);

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.mode, R.attr.title});

            mode = typedArray.getString(0);

            title = typedArray.getString(1);

            typedArray.recycle();
        }

        if (mode == null) mode = MediaChoose.MODE_VERTICAL;
        if (title == null) title = "媒体素材";

        titleView.setText(title);
        // Re-applies the mode on the child list, which removes the decoration the list set up in
        // its own constructor before adding the new one.
        mediaChoose.setMode(mode);
    }

    public MediaChoose getMediaChoose() {
        return mediaChoose;
    }
}
