/*
 * Code-and-name item; SCWheelPicker shows its name as the item text.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.model;

public interface IPickerModel {
    String getCode();

    void setCode(String code);

    String getName();

    void setName(String name);
}
