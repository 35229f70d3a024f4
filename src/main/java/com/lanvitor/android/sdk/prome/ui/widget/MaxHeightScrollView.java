/*
 * ScrollView that caps its measured height by replacing the height spec before the normal measure
 * runs.
 */
package com.lanvitor.android.sdk.prome.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 高度不超过maxHeight的ScrollView
 */
public class MaxHeightScrollView extends ScrollView {
    /**
     * 0 or any negative value means no cap, because onMeasure only acts when the value is
     * positive.
     */
    public int maxHeight = -1;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // Asks for a new measure pass so the new cap applies without waiting for other changes.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            // The parent's spec is replaced, not combined. AT_MOST lets shorter content stay
            // short, but a cap of 500 allows up to 500 px even under a parent that offered 300.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
