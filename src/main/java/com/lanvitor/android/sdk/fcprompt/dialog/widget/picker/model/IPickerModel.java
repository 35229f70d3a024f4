package com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model;

/**
 * The widget picker's model under the prompt SDK's name.
 */
public interface IPickerModel extends com.lanvitor.android.sdk.widget.dialog.widget.picker.model.IPickerModel {
}
