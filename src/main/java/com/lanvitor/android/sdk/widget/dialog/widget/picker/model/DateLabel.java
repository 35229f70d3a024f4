/*
 * Immutable pair of a label code and a display name; both fields are final and set only by the
 * constructor.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.model;

/**
 * A date shortcut shown as a label, such as "今天".
 */
public class DateLabel {
    public final String labelCode;
    public final String labelName;

    public DateLabel(String labelCode, String labelName) {
        this.labelCode = labelCode;
        this.labelName = labelName;
    }

    public String getLabelCode() {
        return labelCode;
    }

    public String getLabelName() {
        return labelName;
    }
}
