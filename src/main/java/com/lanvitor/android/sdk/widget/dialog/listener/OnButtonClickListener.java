/*
 * Callback SCDialog runs for a button tap instead of dismissing.
 */
package com.lanvitor.android.sdk.widget.dialog.listener;

public interface OnButtonClickListener {
    void onButtonClick();
}
