/*
 * Callback that receives the DateLabel chosen in a picker.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.interfaces;

import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.DateLabel;

public interface OnLabelPickListener {
    void onLabelPicked(DateLabel label);
}
