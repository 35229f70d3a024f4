/*
 * Wheel over caller-supplied picker models that remembers which model is picked and keeps the
 * wheel on it. Setting data and setting a picked option both look the option up in the current
 * list and select its position. onItemSelected updates the picked option as the wheel moves.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.impl;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.IPickerModel;

import java.util.List;

public class SCWheelOptionPicker extends SCWheelPicker {
    public IPickerModel pickedOption;

    public SCWheelOptionPicker(Context context) {
        super(context);
    }

    public SCWheelOptionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void selectOption(IPickerModel option) {
        // indexOf matches by equals, so an option that is not in the list yields -1, which is
        // passed on as the position.
        setSelectedItemPosition(getData().indexOf(option));
    }

    public IPickerModel getPickedOption() {
        return pickedOption;
    }

    @Override
    public void setData(List data) {
        super.setData(data);
        // Reselects the remembered option in the new list so replacing data keeps the pick where
        // it still exists.
        selectOption(pickedOption);
    }

    @Override
    protected void onItemSelected(int position) {
        // The picked option follows the wheel.
        if (!getData().isEmpty()) {
            // The empty check avoids reading a position from a list with no items.
            pickedOption = (IPickerModel) getData().get(position);
        }
    }

    public void setPickedOption(IPickerModel pickedOption) {
        this.pickedOption = pickedOption;
        selectOption(pickedOption);
    }
}
