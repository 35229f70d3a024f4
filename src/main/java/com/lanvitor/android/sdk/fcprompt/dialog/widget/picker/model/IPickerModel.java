package com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model;

public interface IPickerModel {
    String getCode();

    void setCode(String code);

    String getName();

    void setName(String name);
}
